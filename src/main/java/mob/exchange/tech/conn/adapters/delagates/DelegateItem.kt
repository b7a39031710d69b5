/*
 * Base list item; its view type stays 0 until initViewType stores the class-name hash.
 */
package mob.exchange.tech.conn.adapters.delagates

open class DelegateItem {
   var viewType: Int = 0

    fun initViewType(className: String) {
        viewType = className.hashCode()
    }

}
