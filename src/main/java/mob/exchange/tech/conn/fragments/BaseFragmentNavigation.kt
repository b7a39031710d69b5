/*
 * Base fragment for screens inside the app's navigation. It gives subclasses empty network and
 * feature-flag callbacks to override, and a stored orientation and bottom-bar flag. Each time the
 * fragment becomes visible and Navigation reports it as the current fragment, the orientation is
 * applied to the activity and the bottom bar is shown or hidden. Subclasses should set
 * screenOrientation and call setBottomNavigationVisibility before that visibility change, because
 * neither value is applied at any other time.
 */
package mob.exchange.tech.conn.fragments

import android.content.pm.ActivityInfo
import mob.exchange.tech.conn.BottomNavigationController
import mob.exchange.tech.conn.network.NetworkListener
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureFlagsListener
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment

open class BaseFragmentNavigation : NavigationFragment, NetworkListener, FeatureFlagsListener {
    /**
     * Defaults to false, so the bottom bar is hidden unless a subclass turns it on.
     */
    private var bottomNavigationIsVisible = false
    protected var screenOrientation: ScreenOrientation = ScreenOrientation.PORTRAIT

    constructor()
    constructor(layoutId: Int) : super(layoutId)

    override fun onNetworkChanged(isNetworkOnline: Boolean) {}

    override fun onFeatureFlagsIsUpdated() {}

    override fun onVisibilityChanged(isVisible: Boolean) {
        super.onVisibilityChanged(isVisible)
        // A fragment that becomes visible but is not Navigation's current one leaves the
        // orientation and bottom bar alone.
        if (isVisible && Navigation.checkFragmentIsCurrent(this)) {
            changeOrientation()
            // If the host activity does not implement BottomNavigationController, the orientation
            // is still applied but the bottom bar is not touched.
            val bottomNavigationHandler = activity as? BottomNavigationController
            bottomNavigationHandler?.let { handler ->
                if(bottomNavigationIsVisible) handler.showBottomNavigation()
                else handler.hideBottomNavigation()
            }
        }
    }

    /**
     * Open so subclasses can add their own handling. If the fragment is detached and activity is
     * null, nothing is requested. HORIZONTAL maps to the fixed landscape constant, while USER
     * hands the choice to the user's rotation settings.
     */
    protected open fun changeOrientation() {
        when (screenOrientation) {
            ScreenOrientation.USER -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            ScreenOrientation.PORTRAIT -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientation.HORIZONTAL -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }
    fun getBottomNavigationIsVisible() = bottomNavigationIsVisible
    /**
     * Only stores the flag; the bar changes on the next onVisibilityChanged(true).
     */
    open fun setBottomNavigationVisibility(hasVisible: Boolean){ bottomNavigationIsVisible = hasVisible }
}
