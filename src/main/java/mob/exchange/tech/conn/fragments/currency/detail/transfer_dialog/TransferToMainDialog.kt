/*
 * Shows a dialog with no title bar, a transfer button and a close button. The transfer button
 * dismisses the dialog before calling onTransferToMainClick, and onCleared drops that callback.
 */
package mob.exchange.tech.conn.fragments.currency.detail.transfer_dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import mob.exchange.tech.conn.R

class TransferToMainDialog(context: Context) : Dialog(context) {

    var onTransferToMainClick: (() -> Unit)? = null

    init {
        window?.apply {
            // Must be requested before setContentView, because window features cannot be requested
            // once content is set.
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        setContentView(R.layout.dialog_transfer_to_main)
        findViewById<TextView>(R.id.btnTransferToMain)?.setOnClickListener {
            dismiss()
            onTransferToMainClick?.invoke()
        }
        findViewById<ImageView>(R.id.btnClose)?.setOnClickListener { dismiss() }
    }

    fun onCleared() {
        onTransferToMainClick = null
    }
}
