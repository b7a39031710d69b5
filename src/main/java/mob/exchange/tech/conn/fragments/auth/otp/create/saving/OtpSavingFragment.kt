/*
 * Shows the key-saving step of OTP setup, using the link that the view model reads from the
 * creation cache. The text after the last "secret=" is shown as the key. The full link is drawn as
 * a QR bitmap and is also passed to GoogleAuthenticationView. Each button sends its analytics
 * event first. Back then pops navigation, copy puts the displayed key on the clipboard, and next
 * asks the parent root fragment to show the confirm screen.
 */
package mob.exchange.tech.conn.fragments.auth.otp.create.saving

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidmads.library.qrgenearator.QRGEncoder
import androidx.appcompat.widget.AppCompatImageView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.GoogleAuthenticationView
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.copyText
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ProgressButtonView
import mob.exchange.tech.conn.views.ToolbarView
import org.koin.androidx.viewmodel.ext.android.getViewModel

class OtpSavingFragment : BaseFragmentNavigation(R.layout.fragment_otp_creation_saving) {

    /**
     * Resolved through Koin on first access, which happens in onViewCreated.
     */
    private val viewModel: OtpSavingViewModel by lazy { getViewModel() }

    /**
     * Null when the parent is not an OtpCreateRootFragment, so the Next tap then only sends its
     * analytics event.
     */
    private val rootScreen: OtpCreateRootFragment? by lazy { parentFragment as? OtpCreateRootFragment }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Toolbar back button
        requireView().findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupBack)
            Navigation.goBack()
        }

        // Copy code button
        requireView().findViewById<AppCompatImageView>(R.id.btnCopy).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupCopyKey)
            copyText(getString(R.string.two_fa_description), requireView().findViewById<TextView>(R.id.tvOtpLink).text.toString())
            requireContext().showToast(getString(R.string.two_fa_copy_message))
        }

        // Next button
        requireView().findViewById<ProgressButtonView>(R.id.btnNext).setOnButtonClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupNext)
            rootScreen?.showConfirmSavingScreen()
        }

        // Fill otpLink info
        val otpLink = viewModel.otpLink
        // When no OTP metadata is cached the link is empty, so the key text is empty too.
        requireView().findViewById<TextView>(R.id.tvOtpLink).text = getOtpLinkToken(otpLink)
        // Google authentication button
        requireView().findViewById<GoogleAuthenticationView>(R.id.viewGoogleAuthentication).setup(requireActivity().packageManager, otpLink)
        requireView().findViewById<GoogleAuthenticationView>(R.id.viewGoogleAuthentication).onClickListener = { AnalyticsManager.sendEvent(AnalyticsManager.Event.TwoFASetupGAExportKey) }

        // QR code
        val size = requireView().findViewById<AppCompatImageView>(R.id.ivQr).layoutParams.width.dip()
        // Encodes the whole link as plain text with no extra bundle, so the QR carries the issuer
        // and any other parameters, not only the key.
        val qrgEncoder = QRGEncoder(otpLink, null, "TEXT_TYPE", size)
        requireView().findViewById<AppCompatImageView>(R.id.ivQr).setImageBitmap(qrgEncoder.encodeAsBitmap())
    }

    private fun getOtpLinkToken(otpLink: String): String {
        // Takes everything after the last "secret=" as the token; if the marker is absent,
        // lastIndexOf gives -1 and the +7 starts at index 6, capped at the link's length so links
        // shorter than six characters give an empty token.
        val beginIndex = (otpLink.lastIndexOf("secret=") + 7).coerceAtMost(otpLink.length)
        val endIndex = otpLink.length
        return otpLink.substring(beginIndex, endIndex)
    }
}
