/*
 * Contract for a symbol-selection tab that displays symbols alongside a map from string keys to
 * indexes.
 */
package mob.exchange.tech.conn.views.markets

import java.util.HashMap
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.views.BaseView

interface SelectSymbolTabView : BaseView {
    fun showSymbols(symbols: List<SymbolDTO>, symbolsTabsIndexes: HashMap<String, Int>)
}
