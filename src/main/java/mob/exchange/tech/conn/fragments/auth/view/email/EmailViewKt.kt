/*
 * Declares file-private size constants and a Long animation duration, usable only here.
 */
@file:JvmName("EmailViewKt")

package mob.exchange.tech.conn.fragments.auth.view.email

private const val COLLAPSED_SIZE = 40
private const val WITH_ERROR_SIZE = 64
private const val WITH_SUGGESTION_SIZE = 80
private const val ANIMATION_DURATION = 250L
