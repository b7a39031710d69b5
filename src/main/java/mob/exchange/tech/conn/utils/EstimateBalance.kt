/*
 * Pairs BTC and USDT amount strings; for example, "0.5" and "100" print as "0.5 BTC 100 USDT".
 */
package mob.exchange.tech.conn.utils

class EstimateBalance(val btc: String, val usdt: String) {
    override fun toString(): String {
        return "$btc BTC $usdt USDT"
    }
}
