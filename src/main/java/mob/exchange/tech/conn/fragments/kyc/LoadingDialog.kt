/*
 * Blocking wait dialog for KYC screens. show and showNow return early when the dialog is already
 * added, and dismiss returns early when it is not. onDismiss runs whenever the dialog closes
 * unless dismiss(false) was used, and the flag then resets so the next close fires it again.
 */
package mob.exchange.tech.conn.fragments.kyc

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.R

class LoadingDialog : DialogFragment() {

    var onDismiss: (() -> Unit)? = null

    /**
     * Cleared only for the single dismissal requested through dismiss(false).
     */
    private var withDismissCallback = true

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NO_TITLE, 0)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Tapping outside does not close it.
        dialog?.setCanceledOnTouchOutside(false)
        return inflater.inflate(R.layout.dialog_kyc_waiting, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        if (withDismissCallback) onDismiss?.invoke()
        withDismissCallback = true
        super.onDismiss(dialog)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // show goes through showNow, so the dialog is added immediately and a quick second call
        // sees isAdded and does nothing.
        if (isAdded) return
        super.showNow(manager, tag)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        if (isAdded) return
        super.showNow(manager, tag)
    }

    fun dismiss(withCallback: Boolean = true) {
        if (isAdded) {
            // Set before dismissing so onDismiss reads it.
            withDismissCallback = withCallback
            dismiss()
        }
    }

    override fun dismiss() {
        if (!isAdded) return
        super.dismiss()
    }
}
