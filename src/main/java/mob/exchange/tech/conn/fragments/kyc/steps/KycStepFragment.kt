/*
 * Base class for each KYC step page, typed by the state it renders. After the view is created it
 * reads edit mode from the arguments and uses it to choose the back and next labels. For each
 * progress state it shows or dismisses the loading dialog and toasts errors. On success it either
 * returns from editing through Navigation or moves on to the next step.
 */
package mob.exchange.tech.conn.fragments.kyc.steps

import android.os.Bundle
import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation

abstract class KycStepFragment<T>(containerId: Int) : KycBaseFragment(containerId) {

    protected var isEditMode = false
    /**
     * Set only after a successful edit, so that the back navigation which follows is let through
     * without touching the loading dialog.
     */
    private var editingIsSuccessful = false

    companion object {
        const val EDIT_MODE_KEY = "editModeKey"
    }

    abstract fun goNext()
    abstract fun goBack()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isEditMode = arguments?.getBoolean(EDIT_MODE_KEY) ?: false
    }

    override fun canGoBack(): Boolean {
        if (editingIsSuccessful) {
            return true
        }

        // While the loading dialog is showing, a back press only closes the dialog and reports
        // that the page cannot go back yet.
        if (loadingDialog.isAdded) {
            loadingDialog.dismiss()
            return false
        }
        return true
    }

    protected val stepsRootFragment: KycStepsRootFragment?
        get() = parentFragment as? KycStepsRootFragment

    val backButtonText
        get() = if (isEditMode) getString(R.string.cancel)
        else getString(R.string.kyc_back)

    val nextButtonText
        get() = if (isEditMode) getString(R.string.kyc_apply_changes)
        else getString(R.string.kyc_next)

    abstract fun handleState(state: T)

    open fun handleProgressState(kycState: KycUiState<T>) {
        if (kycState.inProgress) {
            loadingDialog.show(childFragmentManager, null)
        } else {
            loadingDialog.dismiss(false)

            // once lets each error or success be acted on a single time, so re-delivery of the
            // same state does not repeat the toast or navigation.
            if (kycState.isError.once) {
                showToast(R.string.something_went_wrong)
            }
            if (kycState.success.once) {
                // In edit mode a success returns to the caller instead of moving on to the next
                // step.
                if (isEditMode) {
                    editingIsSuccessful = true
                    Navigation.goBack()
                } else {
                    goNext()
                }
            }
        }
    }
}
