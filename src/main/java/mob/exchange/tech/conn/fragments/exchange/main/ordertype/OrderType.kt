/*
 * Lists the order types; each constant carries a camel-case string value and a label resource, and
 * the stop variants return the label of their plain type, so the four types share two labels.
 */
package mob.exchange.tech.conn.fragments.exchange.main.ordertype

import mob.exchange.tech.conn.R

enum class OrderType(val value: String) {
    LIMIT("limit") {
        override fun getStringId(): Int {
            return R.string.order_limit
        }
    },
    STOP_LIMIT("stopLimit") {
        override fun getStringId(): Int {
            return R.string.order_limit
        }
    },
    MARKET("market") {
        override fun getStringId(): Int {
            return R.string.order_market
        }
    },
    STOP_MARKET("stopMarket") {
        override fun getStringId(): Int {
            return R.string.order_market
        }
    };

    abstract fun getStringId(): Int
}
