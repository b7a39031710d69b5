package mob.exchange.tech.conn.fragments.detail.symboldetail

/**
 * Scroll deltas smaller than this count as noise.
 */
const val MINIMUM_DELTA_SCROLL = 5
