package mob.exchange.tech.conn.fragments.account

/**
 * Bundle key used to mark a deposit as offline.
 */
const val KEY_OFFLINE = "offline"
