/*
 * Hosts the symbol detail screen as a container that places one chart child fragment, portrait or
 * horizontal, into chart_fragment_container. On view creation it hides bottom navigation, applies
 * the stored orientation and picks which child to show. Network, feature-flag, visibility and back
 * events go to the first child in the child fragment manager. When shown, it subscribes to order
 * book and trade updates for the symbol in its arguments.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.ScreenOrientation
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager

class SymbolDetailFragment : BaseFragmentNavigation(),
    SymbolDetailOrientationChangedListener {

    /**
     * Returns null before attachment or while no child exists, and also when the first child is
     * not a BaseFragmentNavigation.
     */
    private fun getCurrentFragment(): BaseFragmentNavigation? {
        if (!isAdded) return null
        return childFragmentManager.fragments.getOrNull(0) as? BaseFragmentNavigation
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so currentOrientation survives
        // rotation.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_symbol_detail_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(false)
        screenOrientation = currentOrientation
        // With no child yet, a fresh portrait fragment receives this fragment's arguments;
        // otherwise the existing child, cast to SymbolDetailFragmentProvider, supplies the chart
        // fragment.
        val detailFragmentPortrait =
            if (getCurrentFragment() == null)
                SymbolDetailFragmentPortrait().apply {
                    arguments = this@SymbolDetailFragment.arguments
                }
            else
                (getCurrentFragment() as SymbolDetailFragmentProvider).getChartFragment()
        val orientation = resources!!.configuration.orientation
        // Replaces only when no child exists or the chosen fragment matches the device
        // orientation, e.g. a horizontal fragment in landscape; a portrait fragment while in
        // landscape leaves the container unchanged.
        if (getCurrentFragment() == null ||
            (
                    (detailFragmentPortrait is SymbolDetailFragmentPortrait) &&
                            orientation == Configuration.ORIENTATION_PORTRAIT
                    ) ||
            (
                    (detailFragmentPortrait is SymbolDetailFragmentHorizontal) &&
                            orientation == Configuration.ORIENTATION_LANDSCAPE
                    )
        ) {
            childFragmentManager.beginTransaction().apply {
                replace(
                    R.id.chart_fragment_container,
                    detailFragmentPortrait!!
                )
            }.commitAllowingStateLoss()
        }
    }


    /**
     * Starts as USER and is copied into screenOrientation both here on view creation and in
     * setOrientation.
     */
    private var currentOrientation: ScreenOrientation = ScreenOrientation.USER
    override fun onFeatureFlagsIsUpdated() {
        getCurrentFragment()?.onFeatureFlagsIsUpdated()
    }

    override val orientstion: ScreenOrientation
        get() = screenOrientation

    /**
     * Every request is applied once; a PORTRAIT request is then reset to USER and applied a second
     * time.
     */
    override fun setOrientation(orientation: ScreenOrientation) {
        currentOrientation = orientation
        screenOrientation = currentOrientation
        changeOrientation()
        if (orientation == ScreenOrientation.PORTRAIT) {
            currentOrientation = ScreenOrientation.USER
            screenOrientation = currentOrientation
            changeOrientation()
        }
    }


    override fun onNetworkChanged(connected: Boolean) {
        getCurrentFragment()?.onNetworkChanged(connected)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        getCurrentFragment()?.onVisibilityChanged(visible)
        super.onVisibilityChanged(visible)
        // Falls back to the text "null" when the symbol argument is absent.
        var sym: String = arguments?.getString(TAG.SYMBOL.tag, "null") ?: "null"
        if (visible) {
            ApplicationSubscriptionManager.subscribeOrderbook(sym)
            ApplicationSubscriptionManager.subscribeTrades(sym)
        }
    }

    override fun canGoBack(): Boolean {
        // With no usable child, back navigation is allowed.
        return getCurrentFragment()?.canGoBack() ?: true
    }

}
