/*
 * Base screen that tracks whether it is the one the user currently sees and reports each change
 * through onVisibilityChanged. On resume it turns visible if Navigation.checkFragmentIsCurrent
 * accepts it or its NavigationFragment parent. On pause it turns hidden. NavigationRootFragment
 * also forwards hide and show changes to it.
 */
package mob.exchange.tech.conn.utils.navigation

import android.util.Log

import androidx.fragment.app.Fragment

import mob.exchange.tech.conn.utils.navigation.listeners.VisibilityListener

open class NavigationFragment: Fragment, VisibilityListener {

    constructor() : super()

    constructor(containerId: Int) : super(containerId)

    var fragmentIsVisible: Boolean = false
        protected set

    /**
     * Subclasses set this to false so that NavigationRootFragment.canGoBack reports that back
     * navigation is blocked.
     */
    protected var canGoBack: Boolean = true

    open fun canGoBack(): Boolean = canGoBack

    override fun onResume() {
        super.onResume()
        // The guard keeps a repeated resume from firing a second visible event.
        if (!fragmentIsVisible) {
            if (Navigation.checkFragmentIsCurrent(this)) {
                onVisibilityChanged(true)
            } else {
                (parentFragment as? NavigationFragment)?.let {
                    if (Navigation.checkFragmentIsCurrent(it)) {
                        onVisibilityChanged(true)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (fragmentIsVisible) {
            onVisibilityChanged(false)
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        Log.d("VisibleFragment", "${this::class.java.simpleName} $visible")
        fragmentIsVisible = visible
    }

}
