/*
 * Scans a single QR code with the back camera and passes the decoded withdrawal address, plus an
 * optional payment id, to the withdraw screen through WithdrawFragment's shared qrAddress and
 * qrPaymentId fields, then navigates back. newInstance supplies the expected currency name and
 * code as arguments. onViewCreated reads them and builds the scanner. onResume starts the camera
 * preview and onPause releases it, so codeScanner must already exist by the first resume. Each
 * scan stops after one result, so a rejected code shows a dialog whose retry or cancel restarts
 * the preview.
 */
package mob.exchange.tech.conn.fragments.account

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton

import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.google.zxing.BarcodeFormat

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.Navigation

/**
 * newInstance writes the arguments under these keys and onViewCreated reads them back.
 */
const val CURRENCY_NAME_KEY = "currency_name"
const val CURRENCY_CODE_KEY = "currency_code"

class QRWithdrawFragment : BaseFragmentNavigation() {

    /**
     * Created in onViewCreated and then used by onResume, onPause, the tap handler and the
     * wrong-QR dialog, so it is only valid once the view exists.
     */
    private lateinit var codeScanner: CodeScanner
    private lateinit var currencyName: String
    private lateinit var currencyCode: String


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_qr_withdraw, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageButton>(R.id.qr_back).setOnClickListener { doBack() }
        requireView().findViewById<TextView>(R.id.qr_scan_title).text = getString(R.string.addres_from_qr)
        // Missing arguments become empty strings, so the later comparisons never see null.
        currencyName = arguments?.getString(CURRENCY_NAME_KEY).orEmpty()
        currencyCode = arguments?.getString(CURRENCY_CODE_KEY).orEmpty()

        val scannerView = requireView().findViewById<CodeScannerView>(R.id.scanner_view)
        codeScanner = CodeScanner(requireContext(), scannerView).apply {
            camera = CodeScanner.CAMERA_BACK
            formats = arrayListOf(BarcodeFormat.QR_CODE)

            autoFocusMode = AutoFocusMode.SAFE
            // SINGLE mode stops decoding after one result, which is why every path that keeps the
            // user on this screen calls startPreview again.
            scanMode = ScanMode.SINGLE

            isAutoFocusEnabled = true
            isFlashEnabled = false

            // Accepts either a plain address or "<currency>:<address>?<key>=<paymentId>"
            decodeCallback = DecodeCallback {
                // The result is handled on the UI thread because it touches dialogs and
                // navigation; if the fragment has no activity any more, the result is dropped.
                activity?.runOnUiThread {
                    val split = it.text.split(":")
                    if (split.size < 2) {
                        // Text with no colon counts as a bare address, unless it starts with
                        // private or pub, in which case it is rejected.
                        if (it.text.startsWith("private") || it.text.startsWith("pub")) {
                            showWrongQr()
                        } else {
                            WithdrawFragment.qrAddress = it.text
                            WithdrawFragment.qrPaymentId = ""
                            doBack()
                        }
                        return@runOnUiThread
                    }
                    val name = split[0]
                    val addressWithPayment = split[1]
                    // The prefix must match either the currency name or the code, ignoring case;
                    // only the text between the first and second colon is used as the address
                    // section.
                    if (name.equals(currencyName, true) || name.equals(currencyCode, true)) {
                        val addressWithPaymentSplit = addressWithPayment.split("?")
                        if (addressWithPaymentSplit.size < 2) {
                            WithdrawFragment.qrAddress = addressWithPayment
                            WithdrawFragment.qrPaymentId = ""
                        } else {
                            // For example, prefix:abc?id=7 gives address abc and payment id 7,
                            // while a query with no = gives an empty payment id.
                            WithdrawFragment.qrAddress = addressWithPaymentSplit[0]
                            WithdrawFragment.qrPaymentId = addressWithPaymentSplit[1]
                                .split("=")
                                .getOrNull(1)
                                .orEmpty()
                        }

                        doBack()
                    } else {
                        showWrongQr()
                    }
                }
            }
            // Rate-limit errors are not shown to the user
            errorCallback = ErrorCallback {
                activity?.runOnUiThread {
                    if (!it.toString().contains("429") && !it.toString().contains("too many request")) {
                        Toast.makeText(requireContext(), it.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Tapping the scanner view restarts the preview so the user can scan again.
        requireView().findViewById<CodeScannerView>(R.id.scanner_view).setOnClickListener {
            codeScanner.startPreview()
        }
    }

    override fun onResume() {
        super.onResume()
        // onPause releases the camera, so the preview has to be restarted on every resume;
        // clearQrAddress is then called on WithdrawFragment's shared QR fields.
        codeScanner.startPreview()
        WithdrawFragment.clearQrAddress()
    }

    override fun onPause() {
        // Releasing here frees the camera whenever the screen leaves the foreground, and onResume
        // starts it again.
        codeScanner.releaseResources()
        super.onPause()
    }

    fun doBack() {
        Navigation.goBack()
    }

    fun showWrongQr() {
        // currencyName is inserted into the wrong_qr_currency_message format, and both the retry
        // button and cancelling the dialog restart scanning.
        AlertDialog.Builder(activity)
            .setMessage(
                String.format(
                    getString(R.string.wrong_qr_currency_message),
                    currencyName
                )
            )
            .setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                dialog.dismiss()
                codeScanner.startPreview()
            }
            .setOnCancelListener {
                codeScanner.startPreview()
            }
            .create()
            .show()
    }

    companion object {
        /**
         * Builds the fragment with the expected currency name and code stored under the argument
         * keys declared above.
         */
        fun newInstance(currencyName: String, currencyCode: String): QRWithdrawFragment {
            val args = Bundle()
            args.putString(CURRENCY_NAME_KEY, currencyName)
            args.putString(CURRENCY_CODE_KEY, currencyCode)

            val fragment = QRWithdrawFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
