/*
 * Presents SymbolDetailFragmentHorizontal.bottomView on one fragment instance as a reflective
 * mutable property reference. The get and set overrides cast the stored receiver back to the
 * fragment and access the property directly.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import mob.exchange.tech.conn.fragments.detail.OnScreenListener

internal class OnTopReachedBottomViewReference(horizontal: SymbolDetailFragmentHorizontal) : MutablePropertyReference0(horizontal) {
	override val name: String
		get() = "bottomView"
	
	override fun getOwner(): KDeclarationContainer {
		return Reflection.getOrCreateKotlinClass(SymbolDetailFragmentHorizontal::class.java)
	}
	
	override fun getSignature(): String {
		// This matches the JVM form of the getter, which takes no arguments and returns
		// OnScreenListener.
		return "getBottomView()Lmob/exchange/tech/conn/fragments/detail/OnScreenListener;"
	}
	
	override fun get(): Any? {
		return (receiver as SymbolDetailFragmentHorizontal).bottomView
	}
	
	/**
	 * Assigning null or a value of another type throws from the cast.
	 */
	override fun set(value: Any?) {
	
		(receiver as SymbolDetailFragmentHorizontal).bottomView = value as OnScreenListener
	}
	
}
