/*
 * Drives LoginInteractor against a fake repository that returns one fixed answer and logs which
 * endpoint it was asked for. The login helper runs the suspend call under runBlocking and pairs
 * the result with that log. Each test can therefore check both what the screens receive and
 * whether, and how, the server would have been called. Input is validated first, the length of the
 * one-time code picks the endpoint, and the repository's answer is translated into a login result.
 */
package mob.exchange.tech.conn.auth

import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.interactors.auth.login.LoginInteractor
import mob.exchange.tech.conn.models.auth.login.EmailIsIncorrect
import mob.exchange.tech.conn.models.auth.login.EmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.EmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginApiError
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.models.auth.login.LoginApiResult
import mob.exchange.tech.conn.models.auth.login.LoginError
import mob.exchange.tech.conn.models.auth.login.OtpIsInvalid
import mob.exchange.tech.conn.models.auth.login.OtpIsRequired
import mob.exchange.tech.conn.models.auth.login.PasswordIsIncorrect
import mob.exchange.tech.conn.repository.login.ILoginRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * How LoginInteractor checks the input and maps the account server's answers for the login screens.
 */
class LoginInteractorTest {

    /** Answers every call with [answer] and records which endpoint was used. */
    private class FakeLoginRepository(private val answer: LoginApiResult) : ILoginRepository {
        /**
         * Holds one entry per call. Code-based calls include the code, so the tests see exactly
         * what was forwarded.
         */
        val calls = mutableListOf<String>()
        override suspend fun getApiKeys(accessToken: String) = answer.also { calls += "keys" }
        override suspend fun login(email: String, password: String) = answer.also { calls += "login" }
        override suspend fun loginBackup(email: String, password: String, backupOtp: String) =
            answer.also { calls += "backup:$backupOtp" }
        override suspend fun loginOtp(email: String, password: String, otp: String) = answer.also { calls += "otp:$otp" }
    }

    /**
     * The defaults are valid input, so only the argument a test overrides can fail validation. A
     * null otp means a plain login.
     */
    private fun login(answer: LoginApiResult, email: String = "user@example.com", password: String = "secret1", otp: String? = null) =
        FakeLoginRepository(answer).let { repository ->
            runBlocking { LoginInteractor(repository).login(email, password, otp) } to repository.calls
        }

    @Test
    fun badInputIsRejectedBeforeAnyRequest() {
        // An empty call log proves validation stopped each bad input before the repository, so the
        // LoginApiError answer is never read.
        assertEquals(EmailIsIncorrect to emptyList<String>(), login(LoginApiError(), email = "user@"))
        assertEquals(PasswordIsIncorrect to emptyList<String>(), login(LoginApiError(), password = "12345"))
        assertEquals(OtpIsInvalid to emptyList<String>(), login(LoginApiError(), otp = "12345"))
    }

    @Test
    fun sixCharactersGoAsOneTimeCodeLongerOnesAsBackupCode() {
        // A six-character code goes to loginOtp, a longer one goes to loginBackup, and no code
        // goes to login.
        assertEquals(listOf("otp:123456"), login(LoginApiOtpIsInvalid, otp = "123456").second)
        assertEquals(listOf("backup:backup-1234"), login(LoginApiOtpIsInvalid, otp = "backup-1234").second)
        assertEquals(listOf("login"), login(LoginApiOtpIsInvalid).second)
    }

    @Test
    fun serverAnswersMapToWhatTheScreensShow() {
        assertEquals(OtpIsRequired, login(LoginApiOtpIsRequired).first)
        assertEquals(EmailNotConfirmed, login(LoginApiEmailNotConfirmed).first)
        assertEquals(EmailOrPasswordIsIncorrect, login(LoginApiEmailOrPasswordIsIncorrect).first)
        assertEquals(OtpIsInvalid, login(LoginApiOtpIsInvalid, otp = "654321").first)
        val failure = IllegalStateException("down")
        val result = login(LoginApiError(failure, "down")).first
        // The identity check shows that the error object and its message are handed through
        // unchanged.
        assertTrue(result is LoginError && result.error === failure && result.message == "down")
    }
}
