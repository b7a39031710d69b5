/*
 * Implemented by pages that accept the access token from OTP creation.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup

interface OtpCreationProvider {

    fun setOtpAccessToken(accessToken: String)

}
