/*
 * Seconds per minute as a Double, so divisions by it stay fractional.
 */
package mob.exchange.tech.conn.fragments.detail

const val SECONDS_IN_ONE_MINUTES = 60.0
