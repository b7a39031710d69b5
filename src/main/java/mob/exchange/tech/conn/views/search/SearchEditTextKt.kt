@file:JvmName("SearchEditTextKt")

package mob.exchange.tech.conn.views.search

/**
 * Width of the left icon that the leftIconPadding setter passes to dip() to indent the search
 * input.
 */
internal const val ICON_WIDTH = 24
