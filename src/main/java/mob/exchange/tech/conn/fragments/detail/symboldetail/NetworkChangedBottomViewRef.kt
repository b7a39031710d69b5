/*
 * Acts as a bound, mutable reference to the bottomView property of the portrait fragment passed
 * in. get and set cast the stored receiver and read or write that property directly. getOwner,
 * name and getSignature describe the property to Kotlin reflection.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import mob.exchange.tech.conn.fragments.detail.OnScreenListener

internal class NetworkChangedBottomViewRef(portrait: SymbolDetailFragmentPortrait) : MutablePropertyReference0(portrait) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(SymbolDetailFragmentPortrait::class.java)
    override val name: String get() = "bottomView"
    override fun getSignature() = "getBottomView()Lmob/exchange/tech/conn/fragments/detail/OnScreenListener;"
    override fun get() = (receiver as SymbolDetailFragmentPortrait).bottomView
    /**
     * value must be an OnScreenListener; any other value, including null, fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as SymbolDetailFragmentPortrait).bottomView = value as OnScreenListener
    }
}
