/*
 * Shows a KYC verification comment taken from the fragment's arguments and wires three actions,
 * each of which sends an analytics event before acting. The back and OK buttons both call
 * Navigation.goBack, while the support button opens the support form. The text is read under the
 * key that getInstance writes, so instances should be built through that factory.
 */
package mob.exchange.tech.conn.fragments.kyc.verification

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class KycVerificationCommentFragment : BaseFragmentNavigation(R.layout.fragment_kyc_verification_comment) {
    companion object {
        private const val COMMENT_KEY = "commentKey"
        /**
         * Putting the comment in the arguments Bundle lets Android restore it when the fragment is
         * recreated.
         */
        fun getInstance(comment: String): KycVerificationCommentFragment {
            return KycVerificationCommentFragment().apply {
                arguments = Bundle().also {
                    it.putString(COMMENT_KEY, comment)
                }
            }
        }
    }

    /**
     * requireView is valid here because onViewCreated runs after the layout has been inflated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbarComments).apply {
            setBtnBackClicked {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCCommentsExitKYC)
                Navigation.goBack()
            }
        }
        requireView().findViewById<AppCompatButton>(R.id.btnSupport).apply {
            setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCCommentsSupport)
                SharedActions.openSupportForm(requireContext())
            }
        }
        requireView().findViewById<AppCompatButton>(R.id.btnOk).apply {
            setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCCommentsOK)
                Navigation.goBack()
            }
        }

        // If the arguments or the key are missing, the view shows empty text instead of failing.
        requireView().findViewById<TextView>(R.id.tvComments).text = getArguments()?.getString(COMMENT_KEY) ?: ""
    }
}
