/*
 * Returns a Timber tree tagged LogNavigation plus an optional suffix, so "GoForward" gives the tag
 * LogNavigationGoForward.
 */
package mob.exchange.tech.conn.utils.navigation

import timber.log.Timber

fun navigationLog(additionalTag: String = ""): Timber.Tree = Timber.tag("LogNavigation$additionalTag")
