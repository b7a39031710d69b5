/*
 * Describes the email-verification screen: the two progress flags stay plain Booleans, while each
 * outcome flag is wrapped in an Action.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.verify

import mob.exchange.tech.conn.models.single_event.Action

class RegistrationVerificationState(
    val fullScreenProgress: Boolean = false,
    val buttonProgress: Boolean = false,
    emailIsConfirmed: Boolean = false,
    goToLogin: Boolean = false,
    goToOtp: Boolean = false,
    tokenIsExpired: Boolean = false,
    error: Boolean = false
) {
    /**
     * Each Action is built from the same-named constructor parameter, which defaults to false.
     */
    var emailIsConfirmed: Action = Action(emailIsConfirmed)
    var goToLogin: Action = Action(goToLogin)
    var goToOtp: Action = Action(goToOtp)
    var error: Action = Action(error)
    var tokenIsExpired: Action = Action(tokenIsExpired)
}
