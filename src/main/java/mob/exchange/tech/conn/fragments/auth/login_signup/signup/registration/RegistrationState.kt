/*
 * Immutable snapshot posted by the registration view model and rendered by RegistrationFragment.
 * Each Boolean event argument is wrapped in its own Action when the state is built, so every new
 * state carries fresh events, while the plain fields are read as they are.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup.signup.registration

import mob.exchange.tech.conn.models.single_event.Action

/**
 * Email, password and progress persist across renders; the other flags are one-time events.
 */
class RegistrationState(
    val email: String = "",
    val password: String = "",
    val inProgress: Boolean = false,
    mailIsSent: Boolean = false,
    emailIsIncorrect: Boolean = false,
    otpIsRequired: Boolean = false,
    otpCreationIsRequired: Boolean = false,
    error: Boolean = false
) {
    val mailIsSent = Action(mailIsSent)
    val emailIsIncorrect = Action(emailIsIncorrect)
    val otpIsRequired = Action(otpIsRequired)
    val otpCreationIsRequired = Action(otpCreationIsRequired)
    val error = Action(error)
}
