/*
 * Contract for a markets tab screen: it shows symbols with a map of string keys to tab indexes and
 * supplies its activity.
 */
package mob.exchange.tech.conn.views.markets

import androidx.fragment.app.FragmentActivity
import java.util.HashMap
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.views.BaseView

interface MarketsTabView : BaseView {
    fun showSymbols(symbols: List<SymbolDTO>, symbolsTabsIndexes: HashMap<String, Int>)
    fun provideActivity(): FragmentActivity
}
