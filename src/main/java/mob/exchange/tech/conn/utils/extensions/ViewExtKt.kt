/*
 * Stateless extensions on Android views: visibility switches that accept a null view, visibility
 * checks, a dimmed or full look for actions, SRC_IN tinting of images and text drawables, the
 * first visible list row, and dp on a view.
 */
package mob.exchange.tech.conn.utils.extensions

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

private const val DISABLED_ALPHA = 0.3f

/**
 * A null receiver is ignored; gone and invisible behave the same way.
 */
fun View?.visible() {
    this?.visibility = View.VISIBLE
}

fun View?.gone() {
    this?.visibility = View.GONE
}

fun View?.invisible() {
    this?.visibility = View.INVISIBLE
}

fun View.isVisible(): Boolean = visibility == View.VISIBLE

fun View.isGone(): Boolean = visibility == View.GONE

/**
 * Greys the action out; with [clickAllowed] it still takes taps (e.g. to explain why it is off).
 */
fun View.showActionDisabled(clickAllowed: Boolean = true) {
    alpha = DISABLED_ALPHA
    isClickable = clickAllowed
    isEnabled = clickAllowed
}

fun View.showActionEnabled() {
    alpha = 1f
    isClickable = true
    isEnabled = true
}

fun ImageView.colorize(@ColorRes color: Int) {
    setColorFilter(context.color(color), PorterDuff.Mode.SRC_IN)
}

/**
 * Tints the compound drawables of the text.
 */
fun TextView.drawableColor(@ColorRes color: Int) {
    val tint = context.color(color)
    // Both the relative (start, end) and the absolute (left, right) drawables are tinted, so
    // either kind is covered; mutate keeps the tint off other users of the same drawable state.
    compoundDrawablesRelative.forEach { it?.mutate()?.setColorFilter(tint, PorterDuff.Mode.SRC_IN) }
    compoundDrawables.forEach { it?.mutate()?.setColorFilter(tint, PorterDuff.Mode.SRC_IN) }
}

/**
 * Position of the first visible row, to scroll back to later.
 */
fun RecyclerView.saveScrollState(): Int =
    (layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()?.coerceAtLeast(0) ?: 0

/**
 * Gives the same result as value.dip(); the view itself plays no part.
 */
fun View.dip(value: Int): Int = value.dip()
