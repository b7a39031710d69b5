/*
 * Confirmation dialog for leaving a KYC photo step. Quit notifies the parent fragment through
 * ClickListener.onCloseStep, if the parent implements it, and then closes the dialog. Continue
 * only closes it.
 */
package mob.exchange.tech.conn.fragments.kyc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import mob.exchange.tech.conn.R

class KycExitPhotoDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_kyc_photo_exit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The parent is told to close the step before this dialog dismisses itself.
        requireView().findViewById<TextView>(R.id.btnQuit).setOnClickListener {
            (parentFragment as? ClickListener)?.onCloseStep()
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.btnContinue).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Implemented by the hosting parent fragment; any other parent is ignored.
     */
    interface ClickListener {
        fun onCloseStep()
    }
}
