/*
 * Bundles a state value and a progress flag with success and error flags wrapped in Action.
 */
package mob.exchange.tech.conn.fragments.kyc

import mob.exchange.tech.conn.models.single_event.Action

class KycUiState<T>(
        val state: T,
        val inProgress: Boolean = false,
        isSuccess: Boolean = false,
        isError: Boolean = false
) {
    val success = Action(isSuccess)
    val isError = Action(isError)
}
