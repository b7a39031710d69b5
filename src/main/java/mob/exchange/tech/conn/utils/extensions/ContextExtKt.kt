/*
 * Small Context helpers for camera detection, resource lookup, the current locale and toasts.
 */
package mob.exchange.tech.conn.utils.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import java.util.Locale

fun Context?.cameraAvailable(): Boolean {
    // A null context or package manager yields false; this feature flag covers a camera facing
    // away from the screen.
    return this?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) ?: false
}

fun Context.color(@ColorRes resource: Int) = ContextCompat.getColor(this, resource)

fun Context.dimenPx(@DimenRes dimenRes: Int) = resources.getDimensionPixelSize(dimenRes)

/**
 * API 24 and later keep a list of locales, and the first entry is used; older versions expose a
 * single locale.
 */
fun Context.getLocale(): Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    resources.configuration.locales[0]
} else {
    resources.configuration.locale
}

/**
 * Shows the toast right away and returns it so callers can cancel it; longDuration defaults to
 * true, which picks LENGTH_LONG.
 */
fun Context.showToast(message: String, longDuration: Boolean = true): Toast =
    Toast.makeText(this, message, if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).apply {
        show()
    }

fun Context.showToast(@StringRes messageId: Int, longDuration: Boolean = true): Toast =
    Toast.makeText(
        this,
        getString(messageId),
        if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
    ).apply { show() }
