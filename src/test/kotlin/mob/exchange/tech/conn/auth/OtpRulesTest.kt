/*
 * Exercises OtpInteractor and ChangePasswordInteractor with fakes in place of their repositories.
 * The OTP fake returns a fixed creation answer and records the code creation was asked with. On
 * activation it runs a supplied lambda, so a test can return a token or throw a Retrofit
 * HttpException. The password fake returns one fixed answer and notes whether it was reached. That
 * lets the tests tell local validation apart from a server rejection.
 */
package mob.exchange.tech.conn.auth

import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.interactors.change.ChangePasswordInteractor
import mob.exchange.tech.conn.interactors.otp.OtpInteractor
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiSuccess
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeApiWrongPassword
import mob.exchange.tech.conn.models.auth.change_passwords.ChangePasswordApiResult
import mob.exchange.tech.conn.models.auth.change_passwords.ChangeSuccess
import mob.exchange.tech.conn.models.auth.change_passwords.NewPasswordIncorrect
import mob.exchange.tech.conn.models.auth.change_passwords.OldPasswordIncorrect
import mob.exchange.tech.conn.models.auth.otp.Otp
import mob.exchange.tech.conn.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.models.auth.otp.network.response.ActivateTotpResponse
import mob.exchange.tech.conn.models.auth.otp.network.response.CreateTotpResponse
import mob.exchange.tech.conn.models.auth.reset.network.ResetPasswordApiResult
import mob.exchange.tech.conn.repository.otp.IOtpRepository
import mob.exchange.tech.conn.repository.password.IPasswordRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/**
 * The 2FA activation and password-change rules the 2FA and settings screens rest on.
 */
class OtpRulesTest {

    /**
     * Builds the HttpException Retrofit raises for a non-2xx response, with the given status and a
     * JSON body.
     */
    private fun httpError(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    private class FakeOtpRepository(private val activate: () -> ActivateTotpResponse) : IOtpRepository {
        // Starts at a non-null marker, so a later null proves toptCreate was called with no code
        // rather than not called at all.
        var createdWith: String? = "not called"
        override suspend fun toptCreate(otpCode: String?): CreateTotpResponse {
            createdWith = otpCode
            return CreateTotpResponse("backup-1234", 7L, "otpauth://totp/user?secret=ABC")
        }
        override suspend fun toptActivate(otpId: Long, passcode: String) = activate()
        override suspend fun toptConfirm(token: String) = true
        override suspend fun getTotpList() = emptyList<Otp>()
        override suspend fun deleteTotp(id: Long, code: String) = true
        override suspend fun confirmDeleteTotp(token: String) = true
    }

    @Test
    fun createdTotpBecomesMetaForTheCreationScreens() {
        val repository = FakeOtpRepository { ActivateTotpResponse("t", "s") }
        val result = runBlocking { OtpInteractor(repository).createOtp() }
        // The creation response's backup code, id and provisioning string are carried into OtpMeta
        // in the same order.
        assertEquals(OtpMeta("backup-1234", 7L, "otpauth://totp/user?secret=ABC"), result.result)
        assertNull("the first 2FA is created without a code", repository.createdWith)
        runBlocking { OtpInteractor(repository).createOtp("123456") }
        assertEquals("a further 2FA is created with a current code", "123456", repository.createdWith)
    }

    @Test
    fun rejectedCodeIsAWrongCodeAndNotAnError() {
        val ok = runBlocking { OtpInteractor(FakeOtpRepository { ActivateTotpResponse("token-1", "s") }).activate(7L, "123456") }
        assertEquals("token-1", ok.result?.accessToken)
        assertFalse(ok.result!!.wrongOtp)

        val wrong = runBlocking {
            // A 400 whose message says the code is not valid becomes a result flagged wrongOtp,
            // with no error attached.
            OtpInteractor(FakeOtpRepository { throw httpError(400, """{"message":"otp is not valid"}""") }).activate(7L, "000000")
        }
        assertTrue(wrong.result!!.wrongOtp)
        assertNull(wrong.error)

        val failed = runBlocking {
            // Any other HTTP failure leaves the result null. Its error message joins the status
            // and the body with a colon, giving 500: down here.
            OtpInteractor(FakeOtpRepository { throw httpError(500, "down") }).activate(7L, "000000")
        }
        assertNull(failed.result)
        assertEquals("500: down", failed.error?.message)
    }

    private class FakePasswordRepository(private val answer: ChangePasswordApiResult) : IPasswordRepository {
        var called = false
        /**
         * Records the call, so tests can show that failed local checks never reach the repository.
         */
        override suspend fun changePassword(oldPassword: String, newPassword: String) = answer.also { called = true }
        override suspend fun recoveryPassword(email: String): ResetPasswordApiResult = throw UnsupportedOperationException()
        override suspend fun setPassword(token: String, newPassword: String): ResetPasswordApiResult =
            throw UnsupportedOperationException()
    }

    @Test
    fun passwordChangeChecksBothPasswordsThenTheServer() {
        val repository = FakePasswordRepository(ChangeApiSuccess)
        // secret has no capital letter or digit and is refused as the old password. secret2 has no
        // capital letter and is refused as the new one.
        assertEquals(OldPasswordIncorrect, runBlocking { ChangePasswordInteractor(repository).change("secret", "Secret2") })
        assertEquals(NewPasswordIncorrect, runBlocking { ChangePasswordInteractor(repository).change("Secret1", "secret2") })
        assertFalse(repository.called)
        // Only when both passwords pass does the call reach the repository, and its
        // ChangeApiSuccess maps to ChangeSuccess.
        assertEquals(ChangeSuccess, runBlocking { ChangePasswordInteractor(repository).change("Secret1", "Secret2") })
        assertEquals(
            "a server rejection of the old password shows as the old password's error",
            OldPasswordIncorrect,
            runBlocking { ChangePasswordInteractor(FakePasswordRepository(ChangeApiWrongPassword)).change("Secret1", "Secret2") }
        )
    }
}
