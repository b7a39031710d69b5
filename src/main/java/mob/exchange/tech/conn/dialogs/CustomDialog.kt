/*
 * Subclasses supply a layout and bindViews. The first access to customDialog, through show,
 * dismiss or the property itself, inflates the layout, binds it and builds the dialog once. layout
 * must therefore be set before that first access.
 */
package mob.exchange.tech.conn.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View

/**
 * An AlertDialog showing [layout]; subclasses wire its views in [bindViews]. The dialog is built
 * on first use.
 */
abstract class CustomDialog(private val activity: Activity, private val cancelable: Boolean) {

    abstract var layout: Int

    abstract fun bindViews(v: View)

    val customDialog: AlertDialog by lazy {
        // A null root is used because the AlertDialog supplies the view's parent.
        val view = LayoutInflater.from(activity).inflate(layout, null)
        bindViews(view)
        AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(cancelable)
            .create()
    }

    fun show() = customDialog.show()

    fun dismiss() = customDialog.dismiss()
}
