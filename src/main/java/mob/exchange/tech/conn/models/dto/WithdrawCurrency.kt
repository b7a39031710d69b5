/*
 * Immutable value holding a currency's id, full name and count string.
 */
package mob.exchange.tech.conn.models.dto

data class WithdrawCurrency(val id: String, val fullName: String, val count: String)
