/*
 * Lists the time-in-force choices for an order; each constant carries the string used as its
 * value, which matches the constant's name in every entry, and a label resource that it returns
 * from its own getStringId override.
 */
package mob.exchange.tech.conn.fragments.exchange.main.ordertype

import mob.exchange.tech.conn.R

enum class OrderTimeInForce(val value: String) {
    GTC("GTC") {
        override fun getStringId(): Int {
            return R.string.gtc
        }
    },
    IOC("IOC") {
        override fun getStringId(): Int {
            return R.string.ioc
        }
    },
    FOK("FOK") {
        override fun getStringId(): Int {
            return R.string.fok
        }
    },
    Day("Day") {
        override fun getStringId(): Int {
            return R.string.u_day
        }
    },
    GTD("GTD") {
        override fun getStringId(): Int {
            return R.string.gtdt_odred
        }
    };

    abstract fun getStringId(): Int
}
