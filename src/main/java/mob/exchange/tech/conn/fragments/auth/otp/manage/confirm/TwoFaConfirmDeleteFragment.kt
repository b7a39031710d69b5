/*
 * Shows the screen that confirms removal of two-factor authentication with a token passed in
 * through the fragment arguments. Once the view exists, it wires the toolbar and info links,
 * highlights the user's email in the description, and hands the token to the view model a single
 * time. The view model's LiveData state then drives the screen: progress toggles a loading
 * overlay, an error shows a toast, and confirmation logs an analytics event, shows a toast and
 * navigates back.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage.confirm

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import org.koin.androidx.viewmodel.ext.android.viewModel
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ApplicationInfoView
import mob.exchange.tech.conn.views.ToolbarView

class TwoFaConfirmDeleteFragment : BaseFragmentNavigation(R.layout.fragment_two_fa_delete_confirm) {

    private val viewModel: ConfirmDeleteOtpViewModel by viewModel()

    companion object {
        private const val TOKEN_KEY = "2faConfirmToken"

        // Builds the fragment with the token stored in its arguments, where onViewCreated later
        // reads and removes it.
        fun getInstance(token: String): TwoFaConfirmDeleteFragment {
            val fragment = TwoFaConfirmDeleteFragment()
            val bundle = Bundle().apply {
                putString(TOKEN_KEY, token)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(false)
        // The observer is tied to the fragment's own lifecycle, so LiveData re-delivers the latest
        // state each time the fragment becomes active again.
        viewModel.state.observe(this, Observer { it?.let { state -> handleConfirmSate(state) } })
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbar_two_fa_link).apply {
            setBtnBackClicked { Navigation.goBack() }
        }
        requireView().findViewById<ApplicationInfoView>(R.id.viewAppInfo).onFeesAndLimitsClicked = {
            SharedActions.openFeesForm(requireContext())
        }
        requireView().findViewById<ApplicationInfoView>(R.id.viewAppInfo).onSupportClicked = {
            SharedActions.openSupportForm(requireContext())
        }

        setEmail(viewModel.email)
        // The token is read from arguments and removed once read, so confirmation starts only the
        // first time the view is created; an empty or absent token never starts it.
        arguments?.getString(TOKEN_KEY)?.let {
            arguments?.remove(TOKEN_KEY)
            if (it.isNotEmpty()) viewModel.confirmDelete(it)
        }
    }

    private fun handleConfirmSate(state: TwoFaConfirmDeleteUiState) {
        state.run {
            if (isError) {
                requireContext().showToast(getString(R.string.something_went_wrong))
                requireView().findViewById<FrameLayout>(R.id.loading).gone()
                // Clearing the flag on the held state object stops a re-delivered copy of the same
                // value from showing the error toast again.
                isError = false
            }

            if (inProgress) {
                requireView().findViewById<FrameLayout>(R.id.loading).visible()
            } else {
                requireView().findViewById<FrameLayout>(R.id.loading).gone()
            }

            // On success the screen pops itself; the success state has inProgress false, so the
            // overlay was already hidden above.
            if (isConfirmed) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessRemove2FA)
                showToast(getString(R.string.otp_is_disabled))
                Navigation.goBack()
            }
        }
    }

    private fun setEmail(email: String) {
        val text = getString(R.string.two_fa_delete_resend_description, viewModel.email)
        val spannableText = SpannableString(text)
        // The span covers exactly the email inside the formatted text; for example, with the email
        // at index 10 and 12 characters long, it spans 10 to 22.
        val indexOfEmail = text.indexOf(email)
        spannableText.setSpan(
            ForegroundColorSpan(requireContext().color(R.color.textHeader)),
            indexOfEmail,
            indexOfEmail + email.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.tvDescription).text = spannableText
    }
}
