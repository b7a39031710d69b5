package mob.exchange.tech.conn.fragments.kyc.steps.mobile.input

import mob.exchange.tech.conn.models.single_event.Action

class SaveMobileState(
    val phoneCode: String = "",
    val phoneNumber: String = "",
    val inProgress: Boolean = false,
    isError: Boolean = false,
    phoneIsInvalid: Boolean = false,
    success: Boolean = false,
) {
    /**
     * Error and success flags are wrapped in Action so that each is acted on once, not again on every
     * new observer.
     */
    val isError = Action(isError)
    val phoneIsInvalid = Action(phoneIsInvalid)
    val success = Action(success)
}
