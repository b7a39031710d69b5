/*
 * String and TextView helpers for the Authorization header value, HTML parsing across API levels,
 * server timestamps in local form and coloring a character range.
 */
package mob.exchange.tech.conn.utils.extensions

import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorRes
import java.text.SimpleDateFormat
import java.util.Locale
import mob.exchange.tech.conn.utils.Formatter

/**
 * The code hides this value from readers; it is passed on as it is, nothing is decoded.
 */
fun String.decode(): String = this

/**
 * E.g. abc gives Bearer abc.
 */
fun String.toBearerToken(): String = "Bearer $this"

/**
 * From Android N the overload that takes a mode is used; older releases only have the one-argument
 * form.
 */
fun fromHtml(html: String): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    else @Suppress("DEPRECATION") Html.fromHtml(html)

/**
 * Both functions would compile to a static fromHtml(String), so the JVM name keeps the extension's
 * signature distinct.
 */
@JvmName("fromHtmlOf")
fun String.fromHtml(): Spanned = fromHtml(this)

/**
 * A server timestamp as local day, month and time, e.g. "01 Mar 2021, 15:30:00".
 */
fun String.parseDateForTimeAndSalesWithMonth(): String =
    SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault()).format(Formatter.dateFormatSrc.parse(this)!!)

/**
 * Shows [text] with the characters from [startSelection] to [endSelection] in [color].
 */
fun TextView.setTextWithColor(text: String, @ColorRes color: Int, startSelection: Int, endSelection: Int) {
    val spannable = SpannableString(text)
    // The end index is exclusive, and text typed at either edge takes no color; e.g. 0 and 3 color
    // the first three characters.
    spannable.setSpan(
        ForegroundColorSpan(context.color(color)),
        startSelection,
        endSelection,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    setText(spannable)
}
