/*
 * Number of seconds a user waits before another code may be resent.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify

internal const val RESEND_PERIOD = 60
