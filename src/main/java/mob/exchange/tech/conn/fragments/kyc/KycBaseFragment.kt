/*
 * Base screen for KYC steps that handles an expired KYC session. When the view model reports that
 * the session needs a refresh, it shows an OTP popup and sends the entered code back to the view
 * model. If the popup is dismissed while the refresh is still pending, it leaves for settings.
 * Subclasses provide viewModel and must let onViewCreated run so the observer and the popup
 * callbacks get wired.
 */
package mob.exchange.tech.conn.fragments.kyc

import android.os.Bundle
import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.manage.TwoFaPopUp
import mob.exchange.tech.conn.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.utils.navigation.Navigation

private const val KYC_OTP_POPUP = "kycOtpPopup"

abstract class KycBaseFragment(containerId: Int) : BaseFragmentNavigation(containerId) {

    protected val loadingDialog = LoadingDialog()
    /**
     * Created lazily because getString and childFragmentManager need an attached fragment; one
     * instance is reused under the fixed tag.
     */
    protected val twoFaDialog: TwoFaPopUp by lazy {
        TwoFaPopUp.getInstance(
            childFragmentManager,
            KYC_OTP_POPUP,
            getString(R.string.session_is_expired),
            getString(R.string.session_refresh_description),
            getString(R.string.refresh)
        )
    }
    abstract val viewModel: KycBaseViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.refreshStateLiveData.observe(viewLifecycleOwner) { refreshState ->
            handleRefreshState(refreshState)
        }

        // The popup's action hands the typed code straight to the view model, which posts the next
        // refresh state.
        twoFaDialog.onAction = { viewModel.checkOtpCode(it) }
        // Closing the popup while the session still needs a refresh leaves the KYC flow
        twoFaDialog.onDismiss = {
            if (viewModel.refreshStateLiveData.value?.state == true) {
                viewModel.cancelRefreshing()
                Navigation.replaceMyself(SettingsFragment())
            }
        }
    }

    /**
     * A true state closes the loading dialog without firing its onDismiss, so the popup takes its
     * place, while false closes the popup; error and progress flags are copied to the popup on
     * every emission.
     */
    open fun handleRefreshState(refreshState: KycUiState<Boolean>) {
        if (refreshState.state) {
            loadingDialog.dismiss(false)
            twoFaDialog.show(childFragmentManager)
        } else {
            twoFaDialog.dismiss()
        }
        twoFaDialog.isError = refreshState.isError.once
        twoFaDialog.isProgress = refreshState.inProgress
    }
}
