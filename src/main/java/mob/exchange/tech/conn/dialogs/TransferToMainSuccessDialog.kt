/*
 * Builds its content once in init. The caller sets the withdraw listener and whether the button is
 * visible, then show(text) fills in the sum and displays the dialog. The close button only
 * dismisses.
 */
package mob.exchange.tech.conn.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Shown after funds reached the main account; its withdraw button leads on to withdrawing them.
 */
class TransferToMainSuccessDialog(context: Context, currency: String) : Dialog(context) {

    private var onBtnWithdrawClick: (() -> Unit)? = null

    init {
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_transfer_to_main_success)
        findViewById<Button>(R.id.btn_transfer_success_withdraw).setOnClickListener {
            // Dismissed before the listener runs, so the dialog is already closing when the next
            // step starts.
            dismiss()
            onBtnWithdrawClick?.invoke()
        }
        findViewById<ImageButton>(R.id.btn_close_transfer_success).setOnClickListener { dismiss() }
    }

    fun setWithdrawVisible(visible: Boolean) {
        // gone() removes the button from the layout rather than only hiding it.
        findViewById<Button>(R.id.btn_transfer_success_withdraw).apply { if (visible) visible() else gone() }
    }

    fun setOnBtnWithdrawClick(listener: () -> Unit) {
        onBtnWithdrawClick = listener
    }

    /**
     * [text] is the amount with its currency, e.g. "0.5 BTC".
     */
    fun show(text: String) {
        findViewById<TextView>(R.id.tv_transfer_success_sum).text = text
        show()
    }
}
