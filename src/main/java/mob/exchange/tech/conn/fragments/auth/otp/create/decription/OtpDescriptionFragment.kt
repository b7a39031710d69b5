/*
 * The start button calls createOtp, and two view model streams drive the screen. inProgress
 * switches the button spinner. The one-time created value moves to the backup step on true or
 * shows a toast on false. Moving on goes through the parent OtpCreateRootFragment.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.decription

import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.fragment_otp_creation_description.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation

/**
 * First step of 2FA creation: tells what 2FA is, offers Google Authenticator and creates the 2FA
 * on start.
 */
class OtpDescriptionFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_description) {

    private val viewModel by viewModel<OtpDescriptionViewModel>()
    /**
     * Null when the parent is another fragment; a successful creation then stays on this screen.
     */
    private val rootScreen by lazy { parentFragment as? OtpCreateRootFragment }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupMainBack)
            Navigation.goBack()
        }

        viewGoogleAuthentication.onClickListener = {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupMainGAInstall)
        }

        btnStart.setOnButtonClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupMainStart)
            viewModel.createOtp()
        }

        // Both observers use viewLifecycleOwner, so they stop when the view is destroyed.
        viewModel.inProgress.observe(viewLifecycleOwner) { btnStart.setProgress(it) }
        viewModel.created.observe(viewLifecycleOwner) { created ->
            created.doOnce { if (it) rootScreen?.showBackupScreen() else showToast(R.string.something_went_wrong) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume with the activity's package manager, so the view is set up again
        // each time the user comes back.
        viewGoogleAuthentication.setup(requireActivity().packageManager)
    }
}
