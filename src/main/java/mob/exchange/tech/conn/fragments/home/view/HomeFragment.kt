/*
 * Runs the home screen: a toolbar panel that swaps between a sign-in prompt and a balance view
 * with deposit and withdraw buttons, over a four-tab pager of HomeTabFragment lists. Login state
 * from RXCache decides which panel is inflated into the toolbar container. While the fragment is
 * visible it keeps a balance subscription and an access-rights observer. It drops both when
 * hidden. The withdrawAllowed and paymentInformationAllowed flags come from access-rights events
 * and gate the deposit and withdraw clicks. checkWithdrawAvailable turns those flags and the
 * RXCache balance checks into the withdraw button's look, so the view must already exist when
 * visibility or balance callbacks run.
 */
package mob.exchange.tech.conn.fragments.home.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.select_currency.SelectDepositCurrencyFragment
import mob.exchange.tech.conn.fragments.account.selectcurrencywithdraw.SelectCurrencyWithdrawFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.fragments.home.view.tabs.HomeTab
import mob.exchange.tech.conn.fragments.home.view.tabs.HomeTabFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.BalanceScheduler
import mob.exchange.tech.conn.utils.EstimateBalance
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.Utils
import mob.exchange.tech.conn.utils.condition.RateUsConditionHandler
import mob.exchange.tech.conn.utils.extensions.drawableColor
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

import org.koin.android.ext.android.inject

class HomeFragment : BaseFragmentNavigation() {

    /**
     * The one live balance-update subscription. requestBalances disposes it before making a new
     * one and onVisibilityChanged(false) disposes it, so updates do not pile up or reach a hidden
     * screen.
     */
    private var balanceDisposable: Disposable? = null
    private val rateUsConditionHandler: RateUsConditionHandler by inject()
    /**
     * English tab names used only as analytics parameters, so events do not depend on the device
     * locale. They are indexed by pager position in onPageSelected, so their order must match the
     * adapter's tab order. The value is lazy so context is read only on the first page change.
     */
    private val titlesEng: Array<String> by lazy {
        arrayOf(
            Utils.getStringByLocal(context, R.string.top_vol24, "en"),
            Utils.getStringByLocal(context, R.string.gainers, "en"),
            Utils.getStringByLocal(context, R.string.losers, "en"),
            "FAVS"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setBottomNavigationVisibility(hasVisible = true)
        return inflater.inflate(R.layout.fragment_home_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViewPager()
        setClickListeners()
        initCollapsingToolbar()
        initSearchEditText()
        // Observed with viewLifecycleOwner so the observer goes away with the view. Each emission
        // rebuilds the toolbar panel from the emitted value's login flag.
        RXCache.isLogined().observe(viewLifecycleOwner, Observer {
            if (it.value) {
                setLoggedView()
            } else {
                setUnloggedView()
            }
        })
    }

    /**
     * On show, the status bar turns transparent. The rate-us check starts only if this is the
     * current top fragment, and the tabs built so far are told they are visible. Balances and
     * access rights are then refreshed. On hide, each step is undone: the dialog is dismissed, the
     * subscription is disposed and the observer is removed.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            requireActivity().window.statusBarColor = resources.getColor(R.color.transparent)
            if (Navigation.checkFragmentIsCurrent(this)) {
                rateUsConditionHandler.fragmentManager = childFragmentManager
                rateUsConditionHandler.start()
            }
            // Slots for tabs the adapter has not created are null and are skipped.
            vpAdapter.fragments.forEach {
                it?.onVisibilityChanged(true)
            }
            requestBalances()
            subscribeToAccessRights()
        } else {
            requireActivity().window.statusBarColor = resources.getColor(R.color.backgroundLight)
            rateUsConditionHandler.dismiss()
            balanceDisposable?.dispose()
            vpAdapter.fragments.forEach {
                it?.onVisibilityChanged(false)
            }
            // Matches the observe(this, …) call in subscribeToAccessRights, which runs again on
            // every show.
            ApiRightsStateScheduler.accessRightsObservable.removeObservers(this)
        }
    }

    /**
     * Refreshes only when the connection returns while the screen is visible. A hidden screen
     * refreshes on its next show instead.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected && fragmentIsVisible) {
            requestBalances()
            subscribeToAccessRights()
        }
    }

    private fun initSearchEditText() {
        // One listener serves both the search field and its surrounding layout, so a tap on either
        // opens the markets search.
        val listener = View.OnClickListener {
            AnalyticsManager.sendEvent(
                AnalyticsManager.Event.SearchClickedAction,
                AnalyticsManager.Params.HOME.value
            )
            Navigation.goForward(MarketsFragment.getInstance(true, false))
        }
        requireView().findViewById<EditText>(R.id.et_search_markets).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.layout_search).setOnClickListener(listener)
    }

    private fun initCollapsingToolbar() {
        requireView().findViewById<AppBarLayout>(R.id.layout_home_toolbar)
            .addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener{
                override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                    // Fade the toolbar content while the app bar collapses
                    val alphaFactor = appBarLayout.y / (appBarLayout.totalScrollRange * 4.0f / 5)
                    // The divisor is four fifths of the scroll range. With totalScrollRange 200
                    // the divisor is 160, so y 0 gives alpha 1, y -80 gives factor -0.5 and alpha
                    // 0.5, and y -160 gives alpha 0. A factor above 1 is capped at 1 before it is
                    // added.
                    requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container).alpha = 1 + if (alphaFactor > 1) 1f else alphaFactor
                }
            })
    }

    private fun initViewPager() {
        requireView().findViewById<ViewPager>(R.id.vp_home_main).adapter = vpAdapter
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the custom
        // favorites view and the title overrides below must come after this call.
        requireView().findViewById<TabLayout>(R.id.tl_home_main).setupWithViewPager(requireView().findViewById(R.id.vp_home_main))
        // Tab 3 is the favorites tab. Its custom view is inflated without a parent.
        requireView().findViewById<TabLayout>(R.id.tl_home_main).getTabAt(3)?.let {
            it.customView = LayoutInflater.from(this.context).inflate(R.layout.layout_markets_favorite_tab, null)
        }

        // The favorites tab uses a custom view, so only the first three tabs get a text title
        val titles = arrayOf(getString(R.string.top_vol24), getString(R.string.gainers), getString(R.string.losers), "FAVS")
        // Replaces the adapter titles of tabs 0–2 with localized strings. The fourth array entry
        // is never read here.
        for (index in 0 until 3) {
            requireView().findViewById<TabLayout>(R.id.tl_home_main).getTabAt(index)?.let {
                it.text = titles[index]
            }
        }

        requireView().findViewById<ViewPager>(R.id.vp_home_main).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.HomeMainTab, titlesEng[position])
            }
        })
    }

    private fun setClickListeners() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_settings_home_main).setOnClickListener {
            Navigation.goForward(SettingsFragment())
        }
    }

    /**
     * The withdraw button state is refreshed even when logged out. When logged in, the cached
     * estimate is drawn at once, then a new subscription delivers later estimates. The context and
     * view check keeps updates away from a detached fragment.
     */
    private fun requestBalances() {
        checkWithdrawAvailable()
        // A null login value counts as logged out.
        if (RXCache.isLogined().value?.value == true) {
            BalanceScheduler.currentEstimateBalance?.let {
                if (context != null && view != null) {
                    updateBalances(it)
                }
            }

            balanceDisposable?.dispose()
            // Balance work runs on the computation scheduler. Results arrive on the main thread.
            balanceDisposable = BalanceScheduler.subscribeToBalanceUpdate()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                if (context != null && view != null) {
                    updateBalances(it)
                }
            }
        }
    }

    private fun setUnloggedView() {
        requireView().findViewById<AppBarLayout>(R.id.layout_home_toolbar)
            .setBackgroundResource(R.drawable.home_unlogined_background)

        // Clearing first keeps repeated login-state emissions from stacking panels in the
        // container.
        requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)
            .removeAllViews()
        // The container is passed as parent only for layout params. attachToRoot is false because
        // addView attaches the view.
        requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)
            .addView(
                LayoutInflater.from(context).inflate(
                    R.layout.layout_home_unlogined,
                    requireView().findViewById(R.id.layout_toolbar_container),
                    false
                ).also {
                    // Opens the login screen under the LOGIN flow tag.
                    it.findViewById<Button>(R.id.btn_connect_your_account_home).setOnClickListener {
                        Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
                    }
                }
            )
    }

    private fun setLoggedView() {
        requireView().findViewById<AppBarLayout>(R.id.layout_home_toolbar)
            .setBackgroundResource(R.color.backgroundDark)
        requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)
            .removeAllViews()
        requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)
            .addView(
                LayoutInflater.from(context).inflate(
                    R.layout.layout_home_logined,
                    requireView().findViewById(R.id.layout_toolbar_container),
                    false
                ).also {
                    it.findViewById<TextView>(R.id.secondary_currency).run {
                        text = requireContext().getString(
                            R.string.fee_currency_generated
                        )
                    }
                    // Reads paymentInformationAllowed at tap time, so the latest access-rights
                    // event decides between navigation and the locked-deposit alert.
                    it.findViewById<TextView>(R.id.btn_deposit_home).setOnClickListener {
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.HomeMainDepositClicked)
                        if (paymentInformationAllowed) {
                            Navigation.goForward(SelectDepositCurrencyFragment())
                        } else {
                            SharedActions.showKeyAlert(
                                requireContext(),
                                message = R.string.locked_deposit
                            )
                        }
                    }
                    // When withdrawal is allowed and both balances are empty, a tap does nothing.
                    // If either balance is non-empty, it goes to openWithdrawFragment. A denied
                    // right shows the locked-key alert instead.
                    it.findViewById<TextView>(R.id.btn_withdraw_home)?.let {
                        it.setOnClickListener {
                            if (withdrawAllowed) {
                                if (!RXCache.balanceIsEmpty() || !RXCache.tradingBalanceIsEmpty()) {
                                    openWithdrawFragment()
                                }
                            } else {
                                showWithdrawAccessNotGained()
                            }
                        }
                    }
                }
            )
    }

    /**
     * Greys the icon. clickAllowed false also makes the button ignore taps, while true keeps it
     * tappable so its handler can still explain why.
     */
    private fun showWithdrawDisabled(clickAllowed: Boolean = true) {
        requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)?.let {
            it.findViewById<TextView>(R.id.btn_withdraw_home)?.let {
                it.drawableColor(R.color.textAdditional)
                it.showActionDisabled(clickAllowed = clickAllowed)
            }
        }
    }

    private fun setWithdrawEnabled() {
        requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)?.let {
            it.findViewById<TextView>(R.id.btn_withdraw_home)?.let {
                it.drawableColor(R.color.primary)
                it.showActionEnabled()
            }
        }
    }

    /**
     * Nothing runs if the fragment has no activity. The withdraw state is checked again because a
     * new estimate may change whether the balances are empty. The balance text views exist only in
     * the logged-in panel; when they are absent, findViewById gives null and the assignment is
     * skipped.
     */
    private fun updateBalances(estimateBalance: EstimateBalance) {
        activity?.runOnUiThread {
            checkWithdrawAvailable()
            requireView().findViewById<TextView>(R.id.text_view_balance)?.text =
                estimateBalance.btc
            requireView().findViewById<TextView>(R.id.text_view_balance_usd)?.text =
                estimateBalance.usdt
        }
    }

    /**
     * Both flags start true and become false only when an event reports DENIED. Any other state
     * counts as allowed.
     */
    private var withdrawAllowed = true
    private var paymentInformationAllowed = true

    private fun subscribeToAccessRights() {
        ApiRightsStateScheduler.accessRightsObservable.observe(
            this,
            Observer {
                // Each event is an (api right, state) pair. Rights other than withdraw and payment
                // information are ignored.
                it?.let { (apiRights, state) ->
                    when(apiRights) {
                        ApiRightsStateScheduler.ApiRights.WITHDRAW -> {
                            withdrawAllowed = state != ApiRightsStateScheduler.State.DENIED
                            checkWithdrawAvailable()
                        }
                        ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION -> {
                            paymentInformationAllowed =
                                state != ApiRightsStateScheduler.State.DENIED
                            // DENIED dims the deposit button to 0.5 and shows the locked-balance
                            // alert at most once, and only while this screen is current. ALLOWED
                            // restores full opacity. Any other state leaves the alpha unchanged,
                            // even though paymentInformationAllowed becomes true.
                            if (state == ApiRightsStateScheduler.State.DENIED) {
                                if (!accessRightsShowed) {
                                    if (Navigation.checkFragmentIsCurrent(this)) {
                                        accessRightsShowed = true
                                        if (Navigation.checkFragmentIsCurrent(this)) {
                                            SharedActions.showKeyAlert(
                                                requireContext(),
                                                message = R.string.locked_balance_trading_balance
                                            )
                                        }
                                    }
                                }
                                requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)
                                    ?.findViewById<TextView>(R.id.btn_deposit_home)?.alpha = 0.5f
                            } else if (state == ApiRightsStateScheduler.State.ALLOWED) {
                                requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)
                                    ?.findViewById<TextView>(R.id.btn_deposit_home)?.alpha = 1f
                            }
                        }
                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * Only ever set to true, so the locked-balance alert appears at most once per fragment
     * instance.
     */
    private var accessRightsShowed = false

    private fun showWithdrawAccessNotGained() {
        SharedActions.showKeyAlert(
            requireContext(),
            message = R.string.locked_withdraw_key
        )
    }

    /**
     * RXCache.accessBalanceDenied is checked after the withdraw right and the balance checks. When
     * it is set, the same locked-key alert is shown and navigation stops.
     */
    private fun openWithdrawFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.HomeMainWithdrawClicked)
        if (RXCache.accessBalanceDenied) {
            SharedActions.showKeyAlert(
                requireContext(),
                message = R.string.locked_withdraw_key
            )
            return
        }
        Navigation.goForward(SelectCurrencyWithdrawFragment())
    }

    /**
     * The cases are: allowed with a non-empty main balance is enabled; allowed with both balances
     * empty is disabled and untappable; allowed with only the trading balance non-empty is
     * disabled but tappable, and a tap opens withdraw; not allowed is disabled but tappable, and a
     * tap shows the alert.
     */
    private fun checkWithdrawAvailable() {
        requireView().findViewById<FrameLayout>(R.id.layout_toolbar_container)?.let {
            if (withdrawAllowed) {
                if (RXCache.balanceIsEmpty()) {
                    if (RXCache.tradingBalanceIsEmpty()) {
                        showWithdrawDisabled(clickAllowed = false)
                    } else {
                        showWithdrawDisabled(clickAllowed = true)
                    }
                } else {
                    setWithdrawEnabled()
                }
            } else {
                showWithdrawDisabled(clickAllowed = true)
            }
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the selected tab reaches the resumed state.
     * getItem picks the tab by HomeTab.values() position, while the titles are listed by name, so
     * the two orders must agree.
     */
    class HomePagerAdapter(context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val titles = arrayOf(
            HomeTab.VOL_24H.getTitle(context),
            HomeTab.GAINERS.getTitle(context),
            HomeTab.LOSERS.getTitle(context),
            HomeTab.FAVS.getTitle(context)
        )
        /**
         * Filled only when getItem builds a tab. A slot stays null if the pager reattaches an
         * existing fragment without calling getItem, and callers must tolerate nulls.
         */
        var fragments = arrayOfNulls<HomeTabFragment>(titles.size)

        override fun getItem(position: Int): Fragment {
            return HomeTabFragment.getInstance(HomeTab.values()[position]).also {
                fragments[position] = it
            }
        }

        override fun getPageTitle(position: Int): String = getTitle(position)

        private fun getTitle(position: Int) = titles[position]

        override fun getCount(): Int = titles.size
    }

    /**
     * Lazy so it is built on its first use in initViewPager, once the fragment is attached. It
     * uses childFragmentManager, which makes the tabs children of this fragment.
     */
    private val vpAdapter: HomePagerAdapter by lazy {
        HomePagerAdapter(requireContext(), childFragmentManager)
    }
}
