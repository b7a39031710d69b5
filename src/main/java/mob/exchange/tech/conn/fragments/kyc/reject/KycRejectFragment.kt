/*
 * Shows a KYC rejection screen. The toolbar back button and the OK button each log their own
 * analytics event and then go back. The support button logs an event and opens the support form.
 * The text view shows the comment passed to getInstance, or a default text built from two string
 * resources when that comment is empty or absent.
 */
package mob.exchange.tech.conn.fragments.kyc.reject

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class KycRejectFragment : BaseFragmentNavigation(R.layout.fragment_kyc_reject) {

    companion object {
        private const val COMMENT_KEY = "commentKey"

        /**
         * Puts the comment in the fragment arguments so the framework keeps it across recreation;
         * passing an empty string makes the screen show the default text.
         */
        fun getInstance(comment: String) = KycRejectFragment().apply {
            arguments = Bundle().apply {
                putString(COMMENT_KEY, comment)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<ToolbarView>(R.id.toolbarReject).setBtnBackClicked {
            AnalyticsManager.sendEvent(Event.KYCRejectedExitKYC)
            Navigation.goBack()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnSupport).setOnClickListener {
            AnalyticsManager.sendEvent(Event.KYCRejectedSupport)
            SharedActions.openSupportForm(requireContext())
        }

        requireView().findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener {
            AnalyticsManager.sendEvent(Event.KYCRejectedOK)
            Navigation.goBack()
        }

        val rejectText = "${getString(R.string.kyc_reject_text)}\n" +
                getString(R.string.url_terms_of_use_generated)
        // A missing arguments bundle or a missing key gives an empty string, which picks the
        // default text below.
        val commentReceived = arguments?.getString(COMMENT_KEY) ?: ""

        requireView().findViewById<TextView>(R.id.tvReject).text =
            if (commentReceived.isEmpty()) rejectText
            else commentReceived

    }
}
