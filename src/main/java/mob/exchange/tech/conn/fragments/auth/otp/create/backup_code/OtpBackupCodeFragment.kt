/*
 * Shows a backup code during two-factor setup and lets the user copy it to the clipboard with a
 * toast. The confirm button is enabled only while the checkbox is ticked. The code text comes from
 * the view model, and confirming hands control to the parent root fragment's saving step. Back,
 * copy and confirm each send an analytics event first.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.backup_code

import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.fragment_otp_creation_backup.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.copyText
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation

import org.koin.androidx.viewmodel.ext.android.viewModel

class OtpBackupCodeFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_backup) {
    private val viewModel by viewModel<OtpBackupCodeViewModel>()
    /**
     * This is null when the parent is not an OtpCreateRootFragment, and then confirm only sends
     * its analytics event.
     */
    private val rootScreen by lazy { parentFragment as? OtpCreateRootFragment }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBackupBack)
            Navigation.goBack()
        }

        cbBackup.setOnCheckedChangeListener { _, _ ->
            updateConfirmAvailability()
        }

        // This is empty when the cache holds no OTP metadata, so the copy button would copy empty
        // text.
        tvBackupCode.text = viewModel.backupCode

        btnCopy.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBackupCopy)

            copyText(
                getString(R.string.backup_code),
                tvBackupCode.text.toString()
            )
            requireContext().showToast(getString(R.string.backup_code_copy_message))
        }

        btnConfirm.setOnButtonClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBackupConfirm)

            rootScreen?.showSavingScreen()
        }

        // This runs once so the button matches the checkbox's initial state, because the listener
        // fires only on later changes.
        updateConfirmAvailability()
    }

    private fun updateConfirmAvailability() {
        // The checkbox state alone decides both the colours and the enabled flag below.
        val isEnable = cbBackup.isChecked

        if (isEnable) {
            btnConfirm.setButtonTint(requireContext().color(R.color.primary))
            btnConfirm.setTextColor(requireContext().color(R.color.textAccent))
        } else {
            btnConfirm.setButtonTint(requireContext().color(R.color.primary_25))
            btnConfirm.setTextColor(requireContext().color(R.color.textAdditional_50))
        }

        btnConfirm.setButtonIsEnable(isEnable)
    }
}
