/*
 * Runs the settings screen: it shows or hides account entries by login state, sends each menu tap
 * to analytics and then to a screen, dialog or shared action, and writes the PIN and fingerprint
 * toggles to the stored settings. Logout goes through a round trip: a tap opens a confirmation
 * dialog, the dialog calls the view model, and the view model's `onLogout` result comes back to
 * `logout`. `logoutDialog` is the state these two steps share: the first step opens it and the
 * second closes it.
 */
package mob.exchange.tech.conn.fragments.home.view.settings

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.fragment_settings.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.dialogs.LogoutDialog
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.fragments.auth.password.change.ChangePasswordFragment
import mob.exchange.tech.conn.fragments.auth.pin.PinFragment
import mob.exchange.tech.conn.fragments.home.view.settings.language.LanguageDialog
import mob.exchange.tech.conn.fragments.home.view.settings.view.MenuToggleView
import mob.exchange.tech.conn.fragments.kyc.start.KycStartFragment
import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.network.NetworkBroadcast
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.HardwareUtils
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.language.LanguageHelper
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingsFragment : BaseFragmentNavigation(), View.OnClickListener,
    MenuToggleView.ToggleListener {

    /**
     * The Koin-provided view model is scoped to this fragment, so a logout started here keeps
     * running while the fragment exists.
     */
    private val viewModel: SettingsViewModel by viewModel()
    /**
     * This is kept so a second tap does not stack a second dialog, and so the logout result can
     * close the dialog.
     */
    private var logoutDialog: AlertDialog? = null

    private val logoutObserver = Observer<Boolean> {
        logout(it)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The bottom navigation is hidden as soon as the view is built, before any content is
        // inflated.
        setBottomNavigationVisibility(false)
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        btn_language_settings.extra = LanguageHelper.getLanguage().getFull(requireContext())
        tv_build_version.text = "${getString(R.string.build_version)} 1.0.9"
        // A null wrapper or a null value changes nothing, so the layout keeps its inflated state
        // until a real login flag arrives.
        RXCache.isLogined().observe(viewLifecycleOwner, Observer {
            it?.value?.also { isLoggedIn ->
                if (isLoggedIn) {
                    btn_logout_settings.text = getString(R.string.log_out)
                    btn_kyc_settings.visible()
                    security_settings.visible()
                } else {
                    btn_logout_settings.text = getString(R.string.log_in_from_settings)
                    btn_kyc_settings.gone()
                    security_settings.gone()
                }
            }
        })

        btn_change_pin_settings.setOnClickListener(this)
        btn_otp.setOnClickListener(this)
        btn_change_pass_settings.setOnClickListener(this)
        btn_language_settings.setOnClickListener(this)
        btn_logout_settings.setOnClickListener(this)
        btn_support_settings.setOnClickListener(this)
        btn_kyc_settings.setOnClickListener(this)
        btn_back.setOnClickListener(this)
        // These two view references are nullable, so when the layout lacks them no listener is set
        // and their `onClick` branches never match.
        btn_terms_of_use_settings?.setOnClickListener(this)
        btn_fees_and_limits_settings?.setOnClickListener(this)
        btn_licenses_settings.setOnClickListener(this)
        btn_toggle_touch_id.listener = this
        // Set before its listener, so restoring the stored state opens nothing.
        btn_toggle_pin.checked = Settings.isPinEnabled()
        btn_toggle_pin.listener = object : MenuToggleView.ToggleListener {
            // Turning the PIN on is written straight to `Settings` without asking for a PIN.
            override fun onChanged(checked: Boolean) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountSettingsPinEnabledClicked)
                // Turning the PIN off asks for it first (PinFragment's DISABLE state).
                if (checked) Settings.setPinEnabled(true)
                else Navigation.goForward(PinFragment().apply {
                    arguments = Bundle().apply { putBoolean(TAG.PIN_ENABLED.tag, false) }
                }, FlowTag.LOGIN)
            }
        }

        // The fingerprint toggle is hidden without suitable hardware, but its stored state is
        // still applied below.
        if (HardwareUtils.canUseFingerprint(requireContext()))
            btn_toggle_touch_id.visible()
        else
            btn_toggle_touch_id.gone()
        btn_toggle_touch_id.checked = Settings.touchIdEnabled()

        // LiveData hands its last value to a new observer, so a re-created view receives the
        // previous logout result again.
        viewModel.onLogout.observe(viewLifecycleOwner, logoutObserver)
    }

    override fun onClick(v: View) {
        // Each branch compares the tapped id with a view's id. A missing optional view gives a
        // null id, which never equals an Int, so its branch is skipped.
        when (v.id) {
            btn_back.id -> Navigation.goBack()
            btn_language_settings.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainLanguage)
                LanguageDialog().show(childFragmentManager, LanguageDialog::class.java.simpleName)
            }
            btn_change_pin_settings.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainChangePin)
                // `PIN_REQUEST` set to true sends `PinFragment` into its change-PIN path within
                // the login flow.
                Navigation.goForward(PinFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean(TAG.PIN_REQUEST.tag, true)
                    }
                }, FlowTag.LOGIN
                )
            }

            btn_change_pass_settings.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainChangePass)
                Navigation.goForward(ChangePasswordFragment())
            }
            btn_support_settings.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainSupport)
                SharedActions.openSupportForm(requireContext())
            }
            btn_kyc_settings.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainKYC)
                Navigation.goForward(KycStartFragment())
            }
            btn_licenses_settings.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainAbout)
                // `AboutFragment` reads the "license" argument to choose what it shows.
                Navigation.goForward(AboutFragment().apply {
                    arguments = Bundle().apply {
                        putString("license", "MPAndroidChart")
                    }
                })
            }
            btn_terms_of_use_settings?.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainTos)
                SharedActions.openURL(R.string.url_terms_of_use_generated, requireContext())
            }
            btn_fees_and_limits_settings?.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainFees)
                SharedActions.openFeesForm(requireContext())
            }
            // This one button serves both login and logout. `onLogoutClicked` picks the action
            // from `Settings.logined()` at tap time, not from the button text.
            btn_logout_settings.id -> {
                onLogoutClicked()
            }
            btn_otp.id -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMain2fa)
                Navigation.goForward(TwoFaListFragment())
            }
        }
    }

    /**
     * This receives only fingerprint toggle changes, because the PIN toggle has its own listener.
     * Each change is written straight through.
     */
    override fun onChanged(checked: Boolean) {
        Settings.enableTouchId(checked)
    }

    private fun onLogoutClicked() {
        // While the dialog is showing, a repeated tap returns early, so analytics is not sent
        // twice and no second dialog opens.
        if (Settings.logined()) {
            logoutDialog?.also { dialog ->
                if (dialog.isShowing) return
            }
            AnalyticsManager.sendEvent(AnalyticsManager.Event.SettingsMainLogout)
            // The confirm callback starts the view model's logout, and its result comes back
            // through `logoutObserver`.
            logoutDialog = LogoutDialog(requireActivity() as Activity, {
                viewModel.logout()
            }).customDialog
            logoutDialog?.show()
        } else {
            Navigation.goForward(LoginRegFragment(), FlowTag.LOGIN)
        }
    }

    /**
     * The dialog is closed on every result. The local logout runs when the server call succeeded,
     * or when it failed but the network reports true. For example, `success=false` with
     * `isConnected()` null or false does nothing more than close the dialog.
     */
    private fun logout(success: Boolean) {
        logoutDialog?.dismiss()
        if (success || NetworkBroadcast.isConnected() == true) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountSettingsLogOutClicked)
            SharedActions.logout()
        }
    }
}
