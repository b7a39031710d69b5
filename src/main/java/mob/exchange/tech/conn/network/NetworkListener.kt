package mob.exchange.tech.conn.network

/**
 * Callback for connectivity changes; connected is true when a usable network is available.
 */
interface NetworkListener {

    /**
     * Stub on connection updated
     */
    fun onNetworkChanged(connected: Boolean)
}
