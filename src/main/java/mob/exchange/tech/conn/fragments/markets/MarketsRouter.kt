/*
 * Opens the screen chosen by TargetScreen for a market symbol. It replaces the current fragment
 * through Navigation.replaceMyself and passes the symbol id under the "symbol" argument key.
 */
package mob.exchange.tech.conn.fragments.markets

import android.os.Bundle

import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.fragments.exchange.ExchangeFragment
import mob.exchange.tech.conn.models.dto.MarketSymbol
import mob.exchange.tech.conn.utils.navigation.Navigation

class MarketsRouter {

    /**
     * Only the first element of data is read. If the list is empty or that element is not a
     * MarketSymbol, nothing happens. Both branches build their fragment the same way and differ
     * only in its class.
     */
    fun goTo(targetScreen: TargetScreen, data: ArrayList<Any>) {
        when (targetScreen) {
            TargetScreen.SymbolDetail -> {
                data.getOrNull(0)?.let {
                    if (it is MarketSymbol) {
                        val fragment = SymbolDetailFragment().apply {
                            arguments = Bundle().apply {
                                putString("symbol", it.id)
                            }
                        }
                        Navigation.replaceMyself(fragment)
                    }
                }
            }
            TargetScreen.Exchange -> {
                data.getOrNull(0)?.let {
                    if (it is MarketSymbol) {
                        val fragment = ExchangeFragment().apply {
                            arguments = Bundle().apply {
                                putString("symbol", it.id)
                            }
                        }
                        Navigation.replaceMyself(fragment)
                    }
                }
            }
        }
    }

    /**
     * Constant names are stored in MarketsFragment arguments and parsed back with valueOf, so
     * renaming one changes which stored names can still be loaded.
     */
    enum class TargetScreen {
        SymbolDetail, Exchange
    }
}
