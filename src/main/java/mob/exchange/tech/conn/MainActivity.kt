/*
 * Main screen of the app: it builds the WebSocket connection, sets up the navigation flows and the
 * bottom bar, and sends the user to a screen based on login state and deeplink tokens. Login state
 * comes through RXCache LiveData events. Each event restyles the bottom bar, but it drives
 * navigation only once, through SingleEvent.valueIfNotHandled. Lifecycle callbacks pair up shared
 * resources: onStart attaches Navigation and starts the schedulers, and onStop releases them.
 * onResume registers the connectivity receiver, and onPause unregisters it. Network changes close
 * or restore the socket and are passed on to the current fragment.
 */
package mob.exchange.tech.conn

import android.content.Intent
import android.content.IntentFilter
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.transition.AutoTransition
import androidx.transition.Fade
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import java.lang.reflect.Field
import mob.exchange.tech.conn.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.fragments.account.AccountRootFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRootFragment
import mob.exchange.tech.conn.fragments.auth.login_signup.signup.verify.RegistrationVerificationFragment
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.confirm.TwoFaConfirmDeleteFragment
import mob.exchange.tech.conn.fragments.auth.password.recovery.new_password.RecoveryNewPasswordFragment
import mob.exchange.tech.conn.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.fragments.exchange.ExchangeRootFragment
import mob.exchange.tech.conn.fragments.home.view.HomeRootFragment
import mob.exchange.tech.conn.fragments.markets.MarketsRootFragment
import mob.exchange.tech.conn.fragments.reports.ReportsRootFragment
import mob.exchange.tech.conn.fragments.splash.SplashFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.prefs.PreferencesManager
import mob.exchange.tech.conn.models.single_event.SingleEvent
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.network.NetworkBroadcast
import mob.exchange.tech.conn.network.NetworkListener
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.BalanceScheduler
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.TickerScheduler
import mob.exchange.tech.conn.utils.abtest.RemoteConfig
import mob.exchange.tech.conn.utils.abtest.featureflags.FeatureFlagsListener
import mob.exchange.tech.conn.utils.date.ClockProvider
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isGone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.language.LanguageHelper
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.NavigationFragment
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import mob.exchange.tech.conn.utils.navigation.listeners.ActiveFlowListener
import mob.exchange.tech.wss.WebSocketManager
import mob.exchange.tech.wss.WebSocketManagerBuilder
import mob.exchange.tech.wss.messages.ApplicationMessageDispatcher
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.threeten.bp.Duration

class MainActivity : AppCompatActivity(), ActiveFlowListener, NetworkListener,
    BottomNavigationController, FeatureFlagsListener {

    companion object {
        private const val PROPORTION = 0.91f
    }

    /**
     * Assigned in setupSockets, which onCreate calls first. onNetworkChanged uses it and needs it
     * assigned before any connectivity callback arrives.
     */
    private lateinit var socket: WebSocketManager
    private val viewModel: MainActivityViewModel by viewModel()
    /**
     * Connectivity receiver. It is bound and registered in onResume and unbound and unregistered
     * in onPause, so it only delivers events while the activity is resumed.
     */
    private val br = NetworkBroadcast()
    private val prefs: PreferencesManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupSockets()

        // When base data is not ready, navigation starts from scratch: any existing flows are
        // removed, all six root flows are created again, and the splash screen opens in the LOGIN
        // flow. Otherwise the existing flows are kept.
        if (!RXCache.baseDataIsReady()) {
            Navigation.attach(this, R.id.main_host)
            Navigation.removeFlows()
            createFlows()
            Navigation.setActiveFlow(FlowTag.LOGIN, SplashFragment())
        }

        // Deeplink tokens are read from the intent the activity was started with, each time a
        // login event arrives.
        RXCache.isLogined().observe(this, Observer<SingleEvent<Boolean>?> {
            val token = Deeplink.getRegistrationToken(intent)
            val resetToken = Deeplink.getResetToken(intent)
            val createToken = Deeplink.get2faCreateToken(intent)

            // The menu styling below runs on every emission, including ones already handled. The
            // navigation block further down runs only for the first observer that reads
            // valueIfNotHandled.
            it?.let { isLoginEvent ->
                val isLogin = isLoginEvent.value
                if (isLogin) {
                    setCheckedMenuItem(R.id.reports_menu_item, isChecked = true)
                    setCheckedMenuItem(R.id.account_menu_item, isChecked = true)
                    startApiRightScheduler()
                } else {
                    setCheckedMenuItem(R.id.reports_menu_item, isChecked = false)
                    setCheckedMenuItem(R.id.account_menu_item, isChecked = false)
                    ApiRightsStateScheduler.cancel()
                }

                // With PIN enabled and a stored login, the PIN screen replaces the top of the
                // LOGIN flow, and any deeplink screens are queued after it. Otherwise navigation
                // happens only while LOGIN is the active flow (or no flow is active). In that case
                // the first token present wins, in the order registration, reset, 2FA create. With
                // no token the HOME flow is shown.
                isLoginEvent.valueIfNotHandled?.let {
                    if (Settings.isPinEnabled() && Settings.isLogin()) {
                        Navigation.replaceTop(fragment = PinFragment(), flow = FlowTag.LOGIN)
                        token?.run { openPrivacyScreen(this) }
                        resetToken?.run { openResetPasswordScreen(this) }
                        createToken?.run { open2faConfirmedCreateScreen(this) }
                    } else {
                        val activeFlow = Navigation.getActiveFlow() ?: FlowTag.LOGIN
                        if (activeFlow == FlowTag.LOGIN) {
                            when {
                                token != null -> openPrivacyScreen(token)
                                resetToken != null -> openResetPasswordScreen(resetToken)
                                createToken != null -> open2faConfirmedCreateScreen(createToken)
                                else -> Navigation.replaceCurrentFlow(FlowTag.HOME)
                            }
                        }
                    }
                }
            }
        })

        // An expired session is reported to analytics and then triggers a full logout. False
        // values are ignored.
        viewModel.sessionIsExpired.observe(this, Observer<SingleEvent<Boolean>> {
            it.valueIfNotHandled?.let { isSessionExpired ->
                if (isSessionExpired) {
                    AnalyticsManager.sendEvent(Event.AuthorizationSessionIsExpired)
                    SharedActions.logout()
                }
            }
        })

        // The snackbar is indefinite, so it stays on screen after the logout that follows.
        viewModel.otpIsDisabled.observe(this, Observer<SingleEvent<Boolean>> {
            it.valueIfNotHandled?.let { otpIsDisabled ->
                if (otpIsDisabled) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.turn_on_2fa), Snackbar.LENGTH_INDEFINITE)
                        .show()
                    AnalyticsManager.sendEvent(Event.AuthorizationOtpIsDisabled)
                    SharedActions.logout()
                }
            }
        })

        // After logout, the flows are rebuilt from scratch so no screen from the previous session
        // survives, and the splash screen is pushed in LOGIN.
        RXCache.getOnLogout().observe(this, Observer<SingleEvent<Boolean>> {
            it.valueIfNotHandled?.let { isLogout ->
                if (isLogout) {
                    Navigation.removeFlows()
                    createFlows()
                    Navigation.goForward(SplashFragment(), FlowTag.LOGIN)
                }
            }
        })

        // setupLanguage must run before setupBottomNav. changeLanguage reinflates the bottom menu,
        // and the listener and transition changes are then applied to the view that holds the new
        // menu.
        setupLanguage()
        setupBottomNav()
        setupRateUs()
        checkNewAuthApiMigration()

        AnalyticsManager.sendEvent(Event.SessionStart, Settings.logined())
    }

    /**
     * Keeps the bottom bar's selection in step with flows changed from code. LOGIN and any other
     * unmapped flow leave the selection as it is.
     */
    override fun activeFlowChanged(newActiveFlow: FlowTag) {
        val itemId = when (newActiveFlow) {
            FlowTag.HOME -> R.id.home_menu_item
            FlowTag.MARKETS -> R.id.markets_menu_item
            FlowTag.EXCHANGE -> R.id.trades_menu_item
            FlowTag.ORDERS -> R.id.reports_menu_item
            FlowTag.ACCOUNT -> R.id.account_menu_item
            else -> null
        }

        itemId?.let {
            findViewById<BottomNavigationView>(R.id.bottom_nav)?.menu?.findItem(it)?.isChecked =
                true
        }
    }

    /**
     * Closes the socket when connectivity is lost and restores it on reconnect. The current
     * fragment is told only if it implements NetworkListener, and the offline banner is shown
     * while disconnected.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            socket.restore()
        } else {
            socket.close()
        }

        (Navigation.getCurrentFragment() as? NetworkListener)?.onNetworkChanged(connected)

        findViewById<AppCompatTextView>(R.id.internet_availability).visibility =
            if (connected) View.GONE else View.VISIBLE
    }

    override fun onFeatureFlagsIsUpdated() {
        (Navigation.getCurrentFragment() as? FeatureFlagsListener)?.onFeatureFlagsIsUpdated()
    }

    /**
     * Bottom navigation and its border are toggled together. The visibility check makes repeated
     * calls no-ops.
     */
    override fun showBottomNavigation() {
        if (findViewById<BottomNavigationView>(R.id.bottom_nav).isGone()) {
            findViewById<BottomNavigationView>(R.id.bottom_nav).visible()
            findViewById<View>(R.id.bottom_nav_border).visible()
        }
    }

    override fun hideBottomNavigation() {
        if (findViewById<BottomNavigationView>(R.id.bottom_nav).isVisible()) {
            findViewById<BottomNavigationView>(R.id.bottom_nav).gone()
            findViewById<View>(R.id.bottom_nav_border).gone()
        }
    }

    override fun onStart() {
        super.onStart()
        LanguageHelper.attach(this)
        // The API-rights scheduler runs only while the last login event says logged in. onStop
        // cancels it.
        if (RXCache.isLogined().value?.value == true) {
            startApiRightScheduler()
        }
        Navigation.attach(this, R.id.main_host)

        // With no flows registered, the flows are created and a fresh login event is posted from
        // Settings. That event makes the isLogined observer in onCreate run and choose the
        // starting screen.
        if (Navigation.addedFlowsCount() == 0) {
            createFlows()
            RXCache.isLogined().value = SingleEvent(Settings.isLogin())
        }

        viewModel.checkAccountSession(Navigation.getActiveFlow())
        RemoteConfig.init(this)
        Navigation.subscribeToFlowListener(this)
        BalanceScheduler.startBalanceScheduler()
        // The activity's hashCode keys the ticker subscription. onStop disposes the subscription
        // with the same key.
        TickerScheduler.subscribeToTickerUpdate(hashCode())
    }

    /**
     * Handles deeplinks that arrive while the activity already exists. All four token kinds are
     * checked independently. The 2FA delete token is handled only here, not in the onCreate login
     * observer.
     */
    override fun onNewIntent(intent: Intent) {
        val token = Deeplink.getRegistrationToken(intent)
        token?.run { openPrivacyScreen(this) }

        val resetToken = Deeplink.getResetToken(intent)
        resetToken?.run { openResetPasswordScreen(this) }

        val createToken: String? = Deeplink.get2faCreateToken(intent)
        createToken?.run { open2faConfirmedCreateScreen(this) }

        val deleteToken: String? = Deeplink.get2faDeleteToken(intent)
        deleteToken?.run { open2faConfirmedDeleteScreen(this) }

        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        br.bind { connected ->
            onNetworkChanged(connected)
        }
        registerReceiver(br, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        super.onPause()
        br.unbind()
        unregisterReceiver(br)
    }

    override fun onStop() {
        super.onStop()
        LanguageHelper.detach()
        Navigation.detach(this)
        ApiRightsStateScheduler.cancel()
        TickerScheduler.dispose(hashCode())
        BalanceScheduler.dispose()
    }

    override fun onBackPressed() {
        Navigation.goBack()
    }

    /**
     * The check is delayed so that it starts one minute after credentials were stored. Example:
     * stored 20 s ago gives elapsedMillis 20000, which is under 1 minute, so the delay is 60000 −
     * 20000 = 40000 ms. Stored 90 s ago gives toMinutes 1, so the scheduler starts at once with
     * delay 0.
     */
    private fun startApiRightScheduler() {
        val elapsedMillis = ClockProvider.clock.millis() - Settings.getLoginCredentialsTimeMillis()
        val fromPin = Duration.ofMillis(elapsedMillis).toMinutes() < 1
        val delayMillis = if (fromPin) Duration.ofMinutes(1).toMillis() - elapsedMillis else 0

        ApiRightsStateScheduler.start(delayMillis)
    }

    /**
     * The isChecked argument here only styles the item as enabled or grayed; it does not select
     * it. Enabled items get their color filter cleared, full alpha 255, and a plain String title,
     * which drops any gray span. Disabled items get a gray SRC_IN tint, alpha 76 (about 30% of
     * 255), and a title spanned in the same gray.
     */
    private fun setCheckedMenuItem(menuItemId: Int, isChecked: Boolean) {
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_nav)
        val menuItem = bottomNavigation.menu.findItem(menuItemId)

        if (isChecked) {
            menuItem.icon.clearColorFilter()
            menuItem.icon.alpha = 255
            menuItem.title = menuItem.title.toString()
        } else {
            val grayColor = color(R.color.textPrimary_30)

            // BlendModeColorFilter exists only from API 29 (Q). Older devices use the PorterDuff
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                menuItem.icon.colorFilter = BlendModeColorFilter(grayColor, BlendMode.SRC_IN)
            } else {
                menuItem.icon.setColorFilter(grayColor, PorterDuff.Mode.SRC_IN)
            }

            menuItem.icon.alpha = 76
            val title = SpannableString(menuItem.title)
            title.setSpan(ForegroundColorSpan(grayColor), 0, title.length, 0)
            menuItem.title = title

        }
    }

    private fun setupBottomNav() {
        findViewById<BottomNavigationView>(R.id.bottom_nav).fixBlinking()
        findViewById<BottomNavigationView>(R.id.bottom_nav)
            .setOnNavigationItemSelectedListener {
                // Returning false keeps the current selection. Tapping the item that is already
                // selected does nothing.
                if (it.itemId == findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId) return@setOnNavigationItemSelectedListener false
                // Orders is blocked, with an alert, only when both the history right and the
                // place/cancel-order right are DENIED.
                if (ApiRightsStateScheduler.history == ApiRightsStateScheduler.State.DENIED
                    && ApiRightsStateScheduler.placeCancelOrder == ApiRightsStateScheduler.State.DENIED
                    && it.itemId == R.id.reports_menu_item
                ) {
                    SharedActions.showKeyAlert(this, R.string.locked_active_orders_key)
                    return@setOnNavigationItemSelectedListener false
                }

                val flow = when (it.itemId) {
                    R.id.reports_menu_item -> {
                        AnalyticsManager.sendEvent(Event.OrdersMain)
                        FlowTag.ORDERS
                    }
                    R.id.trades_menu_item -> {
                        AnalyticsManager.sendEvent(Event.TradesMain)
                        FlowTag.EXCHANGE
                    }
                    R.id.markets_menu_item -> {
                        AnalyticsManager.sendEvent(Event.MarketsMain)
                        FlowTag.MARKETS
                    }
                    R.id.account_menu_item -> {
                        AnalyticsManager.sendEvent(Event.AccountMain)
                        FlowTag.ACCOUNT
                    }
                    R.id.home_menu_item -> {
                        AnalyticsManager.sendEvent(Event.HomeMain)
                        FlowTag.HOME
                    }
                    else -> FlowTag.HOME
                }

                // Guests who tap Orders or Account get the login/registration screen pushed in the
                // LOGIN flow, not the requested flow. The listener still returns true, so the
                // tapped item shows as selected.
                if (!Settings.isLogin() && (flow == FlowTag.ORDERS || flow == FlowTag.ACCOUNT)) {
                    Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
                } else {
                    Navigation.setActiveFlow(flow)
                }
                return@setOnNavigationItemSelectedListener true
            }
    }

    /**
     * The language-change callback re-applies the locale and reattaches the top fragments, so
     * already shown screens pick up the new strings.
     */
    private fun setupLanguage() {
        LanguageHelper.attach(this)
        changeLanguage()
        LanguageHelper.onLanguageChanged = {
            changeLanguage()
            Navigation.reattachTopFragments()
        }
    }

    /**
     * The locale is changed on both the application context and the activity context. The menu is
     * cleared and inflated again so its titles load in the new locale. Reinflating drops the gray
     * styling, so it is applied again from the current login event, and a missing event counts as
     * logged out.
     */
    private fun changeLanguage() {
        LanguageHelper.changeContextLocale(applicationContext)
        LanguageHelper.changeContextLocale(this)
        Formatter.changedLanguage()
        findViewById<BottomNavigationView>(R.id.bottom_nav).let {
            it.menu.clear()
            it.inflateMenu(R.menu.bottom_menu_nav)
            val isLogin = RXCache.isLogined().value?.value ?: false
            setCheckedMenuItem(R.id.reports_menu_item, isLogin)
            setCheckedMenuItem(R.id.account_menu_item, isLogin)
        }
    }

    /**
     * The same dispatcher goes to both the socket and RXCache, so incoming socket messages reach
     * the cache. Adding the socket as a lifecycle observer ties it to the activity's lifecycle.
     */
    private fun setupSockets() {
        val dispatcher = ApplicationMessageDispatcher()
        socket = WebSocketManagerBuilder(
            url = BuildConfig.BACKEND_WS_URL,
            messageDispatcher = dispatcher,
            subscriptionHandler = ApplicationSubscriptionManager,
            pubKey = Settings.publicKey(),
            privKey = Settings.privateKey()
        ).build()

        RXCache.linkWithWebSocket(dispatcher)
        lifecycle.addObserver(socket)
    }

    /**
     * The first-appearance time is recorded only when it is still 0. The session counter goes up
     * on every onCreate, which includes activity re-creation.
     */
    private fun setupRateUs() {
        if (prefs.getRateUsLastAppearanceTime() == 0L) {
            prefs.setRateUsLastAppearanceTime(System.currentTimeMillis())
        }
        prefs.setSessionCountAfterLastRateUs(prefs.getSessionCountAfterLastRateUs() + 1)
    }

    /**
     * A one-time forced logout. The flag is cleared right after, so later launches skip it.
     */
    private fun checkNewAuthApiMigration() {
        if (prefs.getAuthMigration()) {
            SharedActions.logout()
            prefs.setAuthMigration(false)
        }
    }

    /**
     * Every call creates new root fragments for all six flows and hands them to
     * Navigation.initFlows.
     */
    private fun createFlows() {
        val flowList = ArrayList<BaseRootFragmentNavigation>().apply {
            add(HomeRootFragment())
            add(MarketsRootFragment())
            add(ExchangeRootFragment())
            add(ReportsRootFragment())
            add(AccountRootFragment())
            add(LoginRootFragment())
        }
        Navigation.initFlows(flowList)
    }

    private fun openPrivacyScreen(token: String) {
        // Each deeplink screen is opened inside Navigation.doOnAttach, not called directly.
        Navigation.doOnAttach {
            Navigation.replaceMyself(
                RegistrationVerificationFragment.getInstance(
                    token
                ), FlowTag.LOGIN
            )
        }
    }

    private fun openResetPasswordScreen(token: String) {
        Navigation.doOnAttach {
            Navigation.goForward(RecoveryNewPasswordFragment.getInstance(token), FlowTag.LOGIN)
        }
    }

    private fun open2faConfirmedCreateScreen(token: String) {
        Navigation.doOnAttach {
            // If the 2FA creation screen is already on top, the token is given to it. Otherwise a
            // new instance opens in confirm-create mode.
            val currentFragment = Navigation.getCurrentFragment()
            if (currentFragment is OtpCreateRootFragment) {
                currentFragment.verifyCreation(token)
            } else {
                Navigation.replaceMyself(OtpCreateRootFragment.getInstanceForConfirmCreate(token), FlowTag.LOGIN)
            }
        }
    }

    private fun open2faConfirmedDeleteScreen(token: String) {
        Navigation.doOnAttach {
            Navigation.replaceMyself(TwoFaConfirmDeleteFragment.getInstance(token))
        }
    }

    // Drops the fade transitions from the menu view's internal transition set
    private fun BottomNavigationView.fixBlinking() {
        // Reflection reads the menu view's private field named "set", which holds an
        // AutoTransition. The edited set is written back into the same field.
        val bottomMenuNavigationView = getChildAt(0) as BottomNavigationMenuView
        val set: Field = bottomMenuNavigationView.javaClass.getDeclaredField("set")
        set.isAccessible = true
        val transitionSet = set.get(bottomMenuNavigationView) as AutoTransition

        // The loop runs from the highest index down, so removing a Fade does not shift the indices
        // of transitions still to be checked.
        for (i in transitionSet.transitionCount downTo 0) {
            transitionSet.getTransitionAt(i).let {
                if (it is Fade) {
                    transitionSet.removeTransition(it)
                }
            }
        }

        set.set(bottomMenuNavigationView, transitionSet)
    }
}
