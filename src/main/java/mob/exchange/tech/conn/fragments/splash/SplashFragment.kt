/*
 * Shows the splash layout with bottom navigation hidden, and publishes the stored login state once
 * the connection allows it. On resume it requests symbols from the API, and a failure is treated
 * as lost connectivity. A connected state dismisses the warning, listens on RXCache.onEnter and
 * starts RXCache.updateSymbols; the first onEnter value sets RXCache.isLogined from Settings. A
 * disconnected state shows an indefinite snackbar. Every subscription goes into one shared bag,
 * which onPause empties, so the request and the listener stop when the screen pauses.
 */
package mob.exchange.tech.conn.fragments.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.single_event.SingleEvent
import mob.exchange.tech.conn.network.NetworkBroadcast

class SplashFragment : BaseFragmentNavigation() {

    /**
     * Holds both the symbols request and the onEnter listener, so a single clear() stops both.
     */
    private var disposableBag = CompositeDisposable()
    /**
     * Kept so a second disconnect does not stack another snackbar and a reconnect can dismiss it.
     */
    private var noConnectionSnackbar: Snackbar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(false)
        // A null result leaves the screen unchanged until another network change arrives.
        NetworkBroadcast.isConnected()?.let {
            onNetworkChanged(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a failure is handled, and it is routed into the no-connection branch.
        disposableBag.add(App.api.getSymbols()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { onNetworkChanged(false) }))
    }

    override fun onPause() {
        super.onPause()
        disposableBag.clear()
    }

    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            noConnectionSnackbar?.dismiss()
            disposableBag.add(
                RXCache.onEnter.subscribe({
                    RXCache.isLogined.value = SingleEvent(Settings.isLogin())
                    // Clearing empties the whole bag, including this subscription, so the login
                    // state is published only once.
                    disposableBag.clear()
                }, {}, {})
            )
            RXCache.updateSymbols()
        } else if (noConnectionSnackbar?.isShown != true) {
            noConnectionSnackbar = activity?.let {
                Snackbar.make(
                    it.findViewById(android.R.id.content),
                    getString(R.string.no_connection),
                    Snackbar.LENGTH_INDEFINITE
                )
            }
            noConnectionSnackbar?.show()
        }
    }
}
