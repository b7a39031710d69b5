/*
 * Stands for the bottomView property bound to one SymbolDetailFragmentPortrait. get reads it from
 * the stored receiver and set writes it. getOwner, name and getSignature report the owning class,
 * the property name and the JVM getter signature to reflection.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import mob.exchange.tech.conn.fragments.detail.OnScreenListener

internal class TopReachedBottomViewRef(portrait: SymbolDetailFragmentPortrait) : MutablePropertyReference0(portrait) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(SymbolDetailFragmentPortrait::class.java)
    override val name: String get() = "bottomView"
    override fun getSignature() = "getBottomView()Lmob/exchange/tech/conn/fragments/detail/OnScreenListener;"
    /**
     * Reading before bottomView is assigned throws, as with any lateinit property.
     */
    override fun get() = (receiver as SymbolDetailFragmentPortrait).bottomView
    override fun set(value: Any?) {
        (receiver as SymbolDetailFragmentPortrait).bottomView = value as OnScreenListener
    }
}
