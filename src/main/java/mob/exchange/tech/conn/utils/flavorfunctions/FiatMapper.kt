/*
 * Pass-through mapper: replaceUsdt returns its input unchanged and isFiat answers false for every
 * currency.
 */
package mob.exchange.tech.conn.utils.flavorfunctions

object FiatMapper {
    private val fiatCurrency = ArrayList<String>()

    fun replaceUsdt(currency: String) = currency

    fun isFiat(currency: String): Boolean = false
}
