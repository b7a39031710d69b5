/*
 * Contract for a markets screen that receives symbols grouped under string keys in a map, plus a
 * set of favorite strings.
 */
package mob.exchange.tech.conn.views.markets

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import mob.exchange.tech.conn.models.dto.SymbolDTO
import mob.exchange.tech.conn.views.BaseView

interface MarketsView : BaseView {
    fun symbolsReady(symbolsTabsMap: HashMap<String, ArrayList<SymbolDTO>>, favoriteSymbols: HashSet<String>)
}
