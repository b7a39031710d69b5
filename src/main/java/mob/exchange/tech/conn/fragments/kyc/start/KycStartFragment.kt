/*
 * Shows which of the four KYC steps (mobile, person, address, identity) are done, and starts or
 * resumes the flow. Every state update from the view model's LiveData passes through handleState.
 * Any status other than INIT sends the user straight to verification. Otherwise it switches
 * between error, loading and step views. goNext reads the latest state and moves to the
 * verification screen or to the first unfinished step.
 */
package mob.exchange.tech.conn.fragments.kyc.start

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.fragments.kyc.verification.KycVerificationFragment
import mob.exchange.tech.conn.models.kyc.KycProgressInfo
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ProgressButtonView
import mob.exchange.tech.conn.views.ToolbarView
import org.koin.androidx.viewmodel.ext.android.viewModel

class KycStartFragment : KycBaseFragment(R.layout.fragment_kyc_start) {

  /**
   * Koin provides this view model; the overriding viewModel property at the end of the class
   * returns it to the base class.
   */
  private val kycViewModel: KycStartViewModel by viewModel()

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setBottomNavigationVisibility(false)
    requireView().findViewById<ToolbarView>(R.id.toolbarKyc).setBtnBackClicked {
      AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCStartMainExitKYC)
      Navigation.goBack()
    }
    requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).setOnButtonClicked {
      goNext()
    }
    // Observing with viewLifecycleOwner stops updates once the view is destroyed, so handleState
    // never calls requireView on a missing view.
    viewModel.state.observe(viewLifecycleOwner, Observer { state ->
      handleState(state)
    })
  }

  override fun canGoBack(): Boolean {
    // Pending loading is cancelled before the base class decides on back navigation.
    viewModel.cancelLoading()
    return super.canGoBack()
  }

  private fun handleState(startState: KycUiState<KycProgressInfo>) {
    // The status is read from the LiveData's current value, not from the startState argument. A
    // missing value counts as INIT, so the screen stays put.
    val verificationStatus = viewModel.state.value?.state?.verificationStatus ?: KycStatus.INIT
    if (verificationStatus != KycStatus.INIT) {
      Navigation.goForward(KycVerificationFragment())
      return
    }
    // The start button stays disabled while loading runs.
    requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).setButtonIsEnable(!startState.inProgress)
    // On error, the step list and the button are hidden. The progress bar is not changed on this
    // branch.
    if (startState.isError.value) {
      showToast(R.string.something_wrong_try_later)
      requireView().findViewById<LinearLayout>(R.id.containerSteps).invisible()
      requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).gone()
    } else if (startState.inProgress) {
      requireView().findViewById<LinearLayout>(R.id.containerSteps).invisible()
      requireView().findViewById<ProgressBar>(R.id.progress).visible()
    } else {
      requireView().findViewById<LinearLayout>(R.id.containerSteps).visible()
      requireView().findViewById<ProgressBar>(R.id.progress).gone()
      val progress = startState.state
      if (progress.mobile) {
        requireView().findViewById<AppCompatImageView>(R.id.ivMobileFilledStep).visible()
        requireView().findViewById<TextView>(R.id.ivMobileMissedStep).gone()
      } else {
        requireView().findViewById<AppCompatImageView>(R.id.ivMobileFilledStep).gone()
        requireView().findViewById<TextView>(R.id.ivMobileMissedStep).visible()
      }
      if (progress.person) {
        requireView().findViewById<AppCompatImageView>(R.id.ivPersonFilledStep).visible()
        requireView().findViewById<TextView>(R.id.ivPersonMissedStep).gone()
      } else {
        requireView().findViewById<AppCompatImageView>(R.id.ivPersonFilledStep).gone()
        requireView().findViewById<TextView>(R.id.ivPersonMissedStep).visible()
      }
      if (progress.address) {
        requireView().findViewById<AppCompatImageView>(R.id.ivAddressFilledStep).visible()
        requireView().findViewById<TextView>(R.id.ivAddressMissedStep).gone()
      } else {
        requireView().findViewById<AppCompatImageView>(R.id.ivAddressFilledStep).gone()
        requireView().findViewById<TextView>(R.id.ivAddressMissedStep).visible()
      }
      if (progress.identity) {
        requireView().findViewById<AppCompatImageView>(R.id.ivIdentityFilledStep).visible()
        requireView().findViewById<TextView>(R.id.ivIdentityMissedStep).gone()
      } else {
        requireView().findViewById<AppCompatImageView>(R.id.ivIdentityFilledStep).gone()
        requireView().findViewById<TextView>(R.id.ivIdentityMissedStep).visible()
      }
      // The label reads "start" only when none of the four steps is done. Example: if only mobile
      // is done, it reads "continue".
      if (!progress.mobile && !progress.person && !progress.address && !progress.identity)
        requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc)
          .setText(getString(R.string.kyc_start))
      else
        requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc)
          .setText(getString(R.string.kyc_continue))
    }
  }

  private fun goNext() {
    // Loading is cancelled first, so a late result cannot redraw the screen after navigation. If
    // no state has arrived yet, nothing happens.
    viewModel.cancelLoading()
    val state = viewModel.state.value?.state
    state?.let { st ->
      val isContinue = st.mobile || st.person || st.address || st.identity
      AnalyticsManager.sendEvent(
        AnalyticsManager.Event.KYC_Main_Start,
        if (isContinue) "continue" else "start"
      )
      // All four steps being done goes to verification instead of a step screen.
      if (st.mobile && st.person && st.address && st.identity) {
        Navigation.goForward(KycVerificationFragment())
      } else {
        // Picks the first unfinished step in the order mobile, person, address, identity. Example:
        // mobile done and person not done gives PERSON.
        val step = if (!st.mobile) KycStep.MOBILE else if (!st.person) KycStep.PERSON else if (!st.address) KycStep.ADDRESS else if (!st.identity) KycStep.IDENTITY else KycStep.MOBILE
        Navigation.goForward(KycStepsRootFragment.getInstance(step))
      }
    }
  }

  override val viewModel: KycStartViewModel
    get() = kycViewModel
}
