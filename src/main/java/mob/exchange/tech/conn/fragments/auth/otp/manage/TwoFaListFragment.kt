/*
 * Lists the user's 2FA from ManageOtpViewModel and drives two code-entry popups, one for adding
 * and one for deleting. Each popup's onAction only forwards the typed code. The three state
 * LiveData then reach renderList, renderCreate and renderDelete, which push progress and errors
 * back into whichever popup is open. Error and success flags are mutable fields that the renderers
 * clear after acting, and the list is reloaded after each accepted delete request.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_two_fa_list.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation

private const val CREATE_POPUP_TAG = "twoFaCreatePopup"
private const val DELETE_POPUP_TAG = "twoFaDeletePopup"

/**
 * Settings screen listing the user's 2FA; adding or deleting one asks for a current code first.
 */
class TwoFaListFragment : BaseFragmentNavigation(R.layout.fragment_two_fa_list) {

    private val viewModel: ManageOtpViewModel by viewModel()

    /**
     * The chosen id is stored in the view model before the popup opens, because deleteOtp later
     * receives only the code.
     */
    private val adapter = OtpAdapter { otp ->
        AnalyticsManager.sendEvent(AnalyticsManager.Event.Settings2faDelete)
        viewModel.setDeleteOtpId(otp.otpId)
        deletePopUp.show(childFragmentManager)
    }

    /**
     * Lazy because childFragmentManager and getString need an attached fragment; both popups are
     * first touched in onViewCreated.
     */
    private val createPopUp: TwoFaPopUp by lazy {
        TwoFaPopUp.getInstance(
            childFragmentManager,
            CREATE_POPUP_TAG,
            getString(R.string.two_fa_add_title),
            getString(R.string.two_fa_code_description),
            getString(R.string.two_fa_add_action)
        )
    }

    private val deletePopUp: TwoFaPopUp by lazy {
        TwoFaPopUp.getInstance(
            childFragmentManager,
            DELETE_POPUP_TAG,
            getString(R.string.two_fa_delete_title),
            getString(R.string.two_fa_code_description),
            getString(R.string.two_fa_delete_action)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.Settings2faBack)
            Navigation.goBack()
        }

        rvOtp.layoutManager = LinearLayoutManager(requireContext())
        rvOtp.adapter = adapter

        btnAdd.setOnButtonClicked {
            // With no 2FA left there is no code to ask for, so creation starts from its first step.
            if (viewModel.otpList.value?.otpList.isNullOrEmpty()) {
                Navigation.goForward(OtpCreateRootFragment.getInstanceForFirstCreate())
            } else {
                createPopUp.show(childFragmentManager)
            }
        }

        createPopUp.onAction = { viewModel.createOtp(it) }
        deletePopUp.onAction = { viewModel.deleteOtp(it) }

        viewModel.otpList.observe(viewLifecycleOwner) { renderList(it) }
        viewModel.createTwoFaState.observe(viewLifecycleOwner) { renderCreate(it) }
        viewModel.deleteTwoFaState.observe(viewLifecycleOwner) { renderDelete(it) }

        // Runs on every view creation, including a return from the creation flow.
        viewModel.loadOtpList()
    }

    private fun renderList(state: TwoFaListState) {
        if (state.inProgress) progress.visible() else progress.gone()
        if (state.isError) {
            // Cleared once shown, so a re-delivered state does not repeat the toast.
            state.isError = false
            showToast(R.string.something_went_wrong)
        }
        adapter.setOtpList(state.otpList)
    }

    private fun renderCreate(state: TwoFaCreateState) {
        // The popup's view is null while it is not showing, so progress and errors only reach an
        // open popup. The error flag is cleared either way.
        if (createPopUp.view != null) createPopUp.isProgress = state.inProgress
        if (state.isError) {
            state.isError = false
            if (createPopUp.view != null) createPopUp.isError = true
        }
        // Nothing more happens until the view model reports the created 2FA.
        val createdOtp = state.createdOtp ?: return
        // Handled once: the state is reset so coming back to this screen does not open creation
        // again.
        viewModel.createTwoFaState.value = TwoFaCreateState()
        // The popup closes before the screen moves to the creation flow with the created 2FA.
        createPopUp.dismiss()
        Navigation.goForward(OtpCreateRootFragment.getInstanceForCreate(createdOtp))
    }

    private fun renderDelete(state: TwoFaDeleteState) {
        if (deletePopUp.view != null) deletePopUp.isProgress = state.inProgress
        if (state.isError) {
            state.isError = false
            if (deletePopUp.view != null) deletePopUp.isError = true
        }
        // Only a successful request closes the popup; after an error it stays open for another
        // code.
        if (state.isSuccess) {
            // The 2FA goes away once the link sent by e-mail is opened.
            state.isSuccess = false
            deletePopUp.dismiss()
            showToast(R.string.two_fa_delete_email_sent)
            // The list is requested again after every accepted delete request.
            viewModel.loadOtpList()
        }
    }
}
