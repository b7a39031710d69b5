/*
 * Receives broadcasts and on each one checks whether the active network uses a known transport. It
 * stores the result in a companion field shared by all instances and passes it to the one bound
 * listener. isConnected() returns null only until some instance has received a broadcast.
 */
package mob.exchange.tech.conn.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * Receiver of network connection changes
 */
class NetworkBroadcast : BroadcastReceiver() {

    /**
     * There is a single slot, so a new bind replaces the previous listener.
     */
    private var networkListener: ((Boolean) -> Unit)? = null

    companion object {
        /**
         * This field is shared by every NetworkBroadcast instance.
         */
        private var isConnected: Boolean? = null

        private fun setConnected(connected: Boolean?) {
            this.isConnected = connected
        }

        /**
         * returns value of network availability
         */
        fun isConnected(): Boolean? {
            return isConnected
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // isInternetAvailable always returns a Boolean, so the listener below is called on every
        // broadcast.
        val connected: Boolean? = isInternetAvailable(context)
        isConnected = connected
        connected?.let {
            networkListener?.invoke(it)
        }
    }

    /**
     * Binder of listener
     */
    fun bind(listener: (Boolean) -> Unit) {
        this.networkListener = listener
    }

    /**
     * Unbinder of listener
     */
    fun unbind() {
        this.networkListener = null
    }

    /**
     * Checker of network status
     */
    private fun isInternetAvailable(context: Context?): Boolean =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.run {
            when {
                // On API 23 and above, Wi-Fi, cellular or Ethernet counts as connected. A null
                // capabilities result falls through to the outer ?: false.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    getNetworkCapabilities(activeNetwork)?.let {
                        when {
                            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                            it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                            it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                            else -> false
                        }
                    }
                }
                else -> activeNetworkInfo?.let { network ->
                    when {
                        // On older APIs only Wi-Fi and mobile types count, so Ethernet reports
                        // false there.
                        network.type == ConnectivityManager.TYPE_WIFI -> true
                        network.type == ConnectivityManager.TYPE_MOBILE -> true
                        else -> false
                    }
                }
            }
        } ?: false

}
