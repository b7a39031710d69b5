package mob.exchange.tech.conn.utils.navigation

/**
 * Milliseconds allowed between two back presses for them to count as one exit gesture.
 */
private const val DOUBLE_TAP_EXIT_DELAY = 2000L
