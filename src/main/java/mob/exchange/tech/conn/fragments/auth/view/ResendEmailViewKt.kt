/*
 * Declares a file-private default email placeholder that only this file can reference.
 */
@file:JvmName("ResendEmailViewKt")

package mob.exchange.tech.conn.fragments.auth.view

private const val DEFAULT_EMAIL = "your email"
