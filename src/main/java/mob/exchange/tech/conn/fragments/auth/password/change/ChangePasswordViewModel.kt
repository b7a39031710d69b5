/*
 * Runs a password change and publishes its outcome as a ChangePasswordState for the screen to
 * observe. changePassword first publishes a state whose first flag is raised, then hands the
 * interactor call to executeTask from BaseAuthViewModel. It then maps each result type to exactly
 * one state, and every result state has the first flag cleared again.
 */
package mob.exchange.tech.conn.fragments.auth.password.change

import mob.exchange.tech.conn.fragments.auth.BaseAuthViewModel
import mob.exchange.tech.conn.interactors.change.IChangePasswordInteractor
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeCancelled
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeError
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeSuccess
import mob.exchange.tech.conn.models.auth.change_passwords.NewPasswordIncorrect
import mob.exchange.tech.conn.models.auth.change_passwords.OldPasswordIncorrect
import mob.exchange.tech.conn.utils.ErrorWrapper

private const val ERROR_TAG = "RecoveryInputEmailViewModel"

class ChangePasswordViewModel(private val interactor: IChangePasswordInteractor) :
    BaseAuthViewModel<ChangePasswordState>() {

    fun changePassword(oldPassword: String, newPassword: String) {
        // This state is published before the task starts, so the screen reflects the pending
        // request before any result arrives.
        state.value = ChangePasswordState(true, false, false, false, false)
        executeTask {
            // The when covers five result types with no else branch, so adding a result type means
            // adding a branch here. ChangeCancelled yields an all-false state rather than an error
            // state.
            state.value = when(val result = interactor.change(oldPassword, newPassword)){
                is ChangeSuccess -> ChangePasswordState(false, false, false, false, true)
                is OldPasswordIncorrect -> ChangePasswordState(false, true, false, false)
                is NewPasswordIncorrect -> ChangePasswordState(false, false, true, false)
                is ChangeCancelled -> ChangePasswordState(false, false, false, false)
                is ChangeError -> {
                    // The error is reported only when the result carries a non-null exception. The
                    // error state is still published when there is none.
                    result.e?.apply { ErrorWrapper.onError(this, ERROR_TAG) }
                    ChangePasswordState(false, false, false, true)
                }
            }
        }
    }
}
