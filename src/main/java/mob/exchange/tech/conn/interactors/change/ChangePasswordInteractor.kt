/*
 * Validates an old and a new password locally, then asks the password repository to change it and
 * maps the repository's result type onto the ChangePasswordResult values the caller sees.
 */
package mob.exchange.tech.conn.interactors.change

import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiCancel
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiError
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiSuccess
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiWrongPassword
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeCancelled
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeError
import mob.exchange.tech.conn.models.auth.change_passwords.ChangePasswordResult
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeSuccess
import mob.exchange.tech.conn.models.auth.change_passwords.NewPasswordIncorrect
import mob.exchange.tech.conn.models.auth.change_passwords.OldPasswordIncorrect
import mob.exchange.tech.conn.repository.password.IPasswordRepository
import mob.exchange.tech.conn.utils.verifySignupPassword

class ChangePasswordInteractor(
        private val passwordRepository: IPasswordRepository
): IChangePasswordInteractor {
    /**
     * Checks run in order and stop at the first failure, so when both passwords fail
     * verifySignupPassword the result is OldPasswordIncorrect and the repository is never called.
     */
    override suspend fun change(oldPassword: String, newPassword: String): ChangePasswordResult {
        if (!verifySignupPassword(oldPassword)) {
            return OldPasswordIncorrect
        }
        if (!verifySignupPassword(newPassword)) {
            return NewPasswordIncorrect
        }
        return passwordRepository.changePassword(oldPassword, newPassword).let { apiResponse ->
            when (apiResponse) {
                ChangeApiSuccess -> ChangeSuccess
                // A rejection from the repository yields the same OldPasswordIncorrect as a failed
                // local check, so callers cannot tell the two apart.
                ChangeApiWrongPassword -> OldPasswordIncorrect
                ChangeApiCancel -> ChangeCancelled
                is ChangeApiError -> ChangeError(apiResponse.e, apiResponse.message)
            }
        }
    }

}
