/*
 * Lets a fragment hand over the fragment that shows its chart, or null.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import mob.exchange.tech.conn.fragments.BaseFragmentNavigation

interface SymbolDetailFragmentProvider {
    fun getChartFragment(): BaseFragmentNavigation?
}
