/*
 * Collects UI helpers for snackbars, opening links from string resources, logout confirmation and
 * session teardown, a favourites tab label, and API key alert dialogs. The two snackbar variants
 * run inside the caller's coroutine scope. Each one strips the snackbar's own content, inflates
 * R.layout.snackbar in its place, and dismisses it itself after a fixed delay. The key alert
 * dialogs share the imageOnScreen flag: it is set after a dialog is shown and cleared by its
 * buttons or by cancelling, and when withLattency is true a new alert is skipped while the flag is
 * set.
 */
package mob.exchange.tech.conn.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.text.Spanned
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.models.single_event.SingleEvent

object SharedActions {
    // True while a key alert dialog is shown
    var imageOnScreen: Boolean = false

    /**
     * The snackbar is indefinite, so it stays until "Ok" is tapped or the caller dismisses the
     * returned instance.
     */
    fun showSnackbar(view: View, msg: String): Snackbar {
        val snackbar = Snackbar.make(
            view,
            msg,
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction("Ok") {
            snackbar.dismiss()
        }

        snackbar.show()
        return snackbar
    }

    fun showSnackbarInOrders(
        view: View,
        msg: Spanned,
        context: FragmentActivity,
        scope: CoroutineScope,
        showStatus: (() -> Unit)? = null
    ) {
        try {
            scope.launch {
                val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE)
                // Padding and default children are removed so the inflated layout alone fills the
                // snackbar.
                val layout = snackbar.view as Snackbar.SnackbarLayout
                layout.setPadding(0, 0, 0, 0)
                layout.removeAllViews()
                val customSnack = LayoutInflater.from(context).inflate(R.layout.snackbar,null)
                customSnack.findViewById<TextView>(R.id.snackbar_text).text = msg
                // The status button is made visible only when a callback is given. Its click
                // listener is attached either way and does nothing when showStatus is null.
                customSnack.findViewById<Button>(R.id.btn_see_status)?.let {
                    showStatus?.let { _ ->
                        it.visible()
                    }
                    it.setOnClickListener {
                        showStatus?.invoke()
                    }
                }
                layout.addView(customSnack)
                snackbar.show()
                // Because the length is indefinite, this coroutine is what closes the snackbar,
                // 3000 ms after it is shown.
                delay(3000)
                snackbar.dismiss()
            }
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
    }

    fun showCustomSnackbar(
        view: View,
        msg: String,
        context: FragmentActivity,
        delay: Long = 1500,
        backgroundColor: Int = R.color.backgroundDark,
        scope: CoroutineScope
    ) {
        try {
            scope.launch {
                val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE)
                val layout = snackbar.view as Snackbar.SnackbarLayout
                layout.setPadding(0, 0, 0, 0)
                layout.removeAllViews()

                val customSnack = LayoutInflater.from(context).inflate(R.layout.snackbar,null)
                // backgroundColor is a color resource ID, resolved here rather than a raw color
                // value.
                customSnack.setBackgroundColor(context.resources.getColor(backgroundColor))
                customSnack.findViewById<TextView>(R.id.snackbar_text).text = msg
                layout.addView(customSnack)
                snackbar.show()
                // Exceptions from delay are caught, including cancellation of the scope, so
                // dismiss below still runs and the indefinite snackbar cannot stay on screen.
                try {
                    delay(delay)
                } catch (_: Exception) {}
                snackbar.dismiss()
            }
        } catch (e: Exception) {
            ErrorWrapper.onError(e)
        }
    }

    fun openSupportForm(context: Context) {
        openURL(R.string.url_support_generated, context)
    }

    fun openFeesForm(context: Context) {
        openURL(R.string.url_fees_and_limits_generated, context)
    }

    /**
     * url is a string resource ID, not a URL string; it is resolved, parsed and opened with
     * ACTION_VIEW.
     */
    fun openURL(url: Int, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(context.getString(url))
        context.startActivity(intent)
    }

    /**
     * Only asks for confirmation. The session teardown is left to the callback, which runs before
     * the dialog is dismissed, and Cancel or tapping outside just closes the dialog.
     */
    fun logOut(activity: Activity, logoutIsConfirmed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.logout_confirmation))
            .setTitle(R.string.log_out)
            .setPositiveButton("OK") { di: DialogInterface, _: Int ->
                logoutIsConfirmed.invoke()
                di.dismiss()
            }.setNegativeButton(R.string.cancel) { di: DialogInterface, _: Int ->
                di.dismiss()
            }
            .setCancelable(true).create().show()
    }

    /**
     * Clears settings, cache, timer and PIN first and posts the onLogout event last, so observers
     * reacting to it see the cleared state.
     */
    fun logout() {
        Settings.logOut()
        RXCache.clear()
        Settings.resetStartTimerSeconds()
        Settings.setPin(null)
        RXCache.onLogout.value = SingleEvent(true)
    }

    /**
     * Checks the cached active orders for an exact symbol match; an empty cache gives false.
     */
    fun hasActiveOrders(forSymbol: String): Boolean =
        RXCache.activeOrders.any {
            it.symbol == forSymbol
        }

    fun favsView(context: Context, currentItem: Int, textSize: Float): TextView {
        val favsView = TextView(context)
        favsView.text = "FAVS"
        favsView.gravity = Gravity.CENTER
        favsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
        favsView.letterSpacing = 0.1F
        favsView.typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        // The text uses a color state list, but the icon tint below is fixed when the view is
        // built.
        val textColors = favsView.resources.getColorStateList(R.color.indicator_settings_button_textcolor)
        favsView.setTextColor(textColors)
        val imageView = favsView.resources.getDrawable(R.drawable.ic_added_to_favs)
        // Tint choice: currentItem 0 gives textAdditional, any other index gives textPrimary_50.
        val color =
            favsView
                .resources
                .getColor(if (currentItem == 0) R.color.textAdditional else R.color.textPrimary_50)
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        favsView.setCompoundDrawablesWithIntrinsicBounds(imageView, null, null, null)
        // Converts 4 dp to pixels; at density 2.0 this gives 8 px, with toInt truncating any
        // fraction.
        favsView.compoundDrawablePadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4F,
            favsView.resources.displayMetrics
        ).toInt()
        return favsView
    }

    /**
     * Resolves the message string resource and delegates to the String overload with the same
     * arguments.
     */
    fun showKeyAlert(
        context: Context,
        message: Int,
        withLattency: Boolean = true,
        alignment: Int? = null,
        btnText: String = context.resources.getString(R.string.manage_api_keys),
        btnUrl: Int = R.string.url_api_keys_generated
    ) =
        showKeyAlert(
            context,
            context.getString(message),
            withLattency,
            alignment,
            btnText,
            btnUrl
        )

    fun showKeyAlert(
        context: Context,
        message: String,
        withLattency: Boolean = true,
        alignment: Int? = null,
        btnText: String = context.resources.getString(R.string.manage_api_keys),
        btnUrl: Int = R.string.url_api_keys_generated
    ) {
        // With withLattency true and an alert already up, nothing happens. With withLattency false
        // a dialog is always shown, even over an existing one.
        if (!withLattency || !imageOnScreen) {
            val inflater = LayoutInflater.from(context)
            val settingsAlertView =
                inflater.inflate(R.layout.dialog_api_settings, null, false)
            // show() creates and displays the dialog, so the views below are found through its
            // window after the layout is attached.
            val dialogAlert: AlertDialog? =
                AlertDialog
                    .Builder(context)
                    .setView(settingsAlertView)
                    .setOnCancelListener {
                        imageOnScreen = false
                    }
                    .show()
            // A null alignment keeps the layout's own alignment; otherwise the value is applied as
            // a View text alignment constant.
            dialogAlert?.window?.findViewById<TextView>(R.id.tw_alert)?.apply {
                text = message
                alignment?.let {
                    this.textAlignment = it
                }
            }
            // Accept opens btnUrl, then closes the dialog and clears the flag so later alerts can
            // appear.
            dialogAlert?.window?.findViewById<Button>(R.id.btn_accept_alert)?.setOnClickListener {
                openURL(btnUrl, context)
                dialogAlert.dismiss()
                imageOnScreen = false
            }
            dialogAlert?.window?.findViewById<ImageButton>(R.id.btn_close_alert)?.setOnClickListener {
                dialogAlert.dismiss()
                imageOnScreen = false
            }
            dialogAlert?.window?.findViewById<TextView>(R.id.btn_text)?.text = btnText
            // Set only after the dialog is shown. It is reset by accept, close, or the cancel
            // listener above.
            imageOnScreen = true
        }
    }

    /**
     * Works like showKeyAlert, but the dialog is not cancelable, so back and outside taps cannot
     * close it. Both buttons run afterFinishFragment first, accept always opens the API keys URL,
     * and the button text is left as in the layout.
     */
    fun showKeyAlertWithAction(
        context: Context,
        message: String,
        withLattency: Boolean = true,
        alignment: Int? = null,
        afterFinishFragment: () -> Unit
    ) {
        if (!withLattency || !imageOnScreen) {
            val inflater = LayoutInflater.from(context)
            val settingsAlertView =
                inflater.inflate(R.layout.dialog_api_settings, null, false)
            val dialogAlert: AlertDialog? =
                AlertDialog
                    .Builder(context)
                    .setView(settingsAlertView)
                    .setCancelable(false)
                    .show()
            dialogAlert?.window?.findViewById<TextView>(R.id.tw_alert)?.apply {
                text = message
                alignment?.let {
                    this.textAlignment = it
                }
            }
            dialogAlert?.window?.findViewById<Button>(R.id.btn_accept_alert)?.setOnClickListener {
                afterFinishFragment.invoke()
                openURL(R.string.url_api_keys_generated, context)
                dialogAlert.dismiss()
                imageOnScreen = false
            }
            dialogAlert?.window?.findViewById<ImageButton>(R.id.btn_close_alert)?.setOnClickListener {
                afterFinishFragment.invoke()
                dialogAlert.dismiss()
                imageOnScreen = false
            }
            // Without a cancel path, only the two buttons clear this flag.
            imageOnScreen = true
        }
    }
}
