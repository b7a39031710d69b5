/*
 * Runs the real LoginRepository through Retrofit with a Gson converter aimed at a local
 * MockWebServer. Each test queues raw HTTP status codes and JSON bodies, then checks the typed
 * result the repository returns. The server is started and the API rebuilt before each test, and
 * shut down after it. Answers are served in queue order, one per request, so each answer call must
 * come before the request it is meant for. The last test skips HTTP and checks
 * LoginErrorResponse's message mapping directly.
 */
package mob.exchange.tech.conn.auth

import android.app.Application
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginApiError
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.models.auth.login.LoginApiSuccess
import mob.exchange.tech.conn.models.auth.login.network.response.LoginErrorResponse
import mob.exchange.tech.conn.network.account.base.AccountApi
import mob.exchange.tech.conn.repository.login.LoginRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * How LoginRepository reads the account server's HTTP answers to POST /account/auth.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginRepositoryTest {

    private val server = MockWebServer()
    private lateinit var repository: LoginRepository

    @Before
    fun setUp() {
        Hawk.init(RuntimeEnvironment.getApplication()).build()
        server.start()
        // server.url("/") gives Retrofit the mock server's host and port as base, so the
        // AccountApi paths resolve against it.
        val api = Retrofit.Builder()
            .baseUrl(server.url("/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AccountApi::class.java)
        repository = LoginRepository(api)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun successNeedsTokenAndSession() {
        answer(200, """{"access_token":"token-1","session":"session-1"}""")
        assertEquals(LoginApiSuccess("token-1", "session-1"), runBlocking { repository.login("user@example.com", "secret1") })
        // A 200 body without a session is not a success and comes back as LoginApiError.
        answer(200, """{"access_token":"token-1"}""")
        assertTrue(runBlocking { repository.login("user@example.com", "secret1") } is LoginApiError)
    }

    @Test
    fun code420TellsOtpFromUnconfirmedEmail() {
        // Status 420 alone is ambiguous, so the message decides the result. One message means an
        // OTP is required, another means e-mail confirmation is required, and any other message is
        // an error.
        answer(420, """{"code":420,"message":"otp required"}""")
        assertEquals(LoginApiOtpIsRequired, runBlocking { repository.login("user@example.com", "secret1") })
        answer(420, """{"code":420,"message":"email_confirm required"}""")
        assertEquals(LoginApiEmailNotConfirmed, runBlocking { repository.login("user@example.com", "secret1") })
        answer(420, """{"code":420,"message":"blocked"}""")
        assertTrue(runBlocking { repository.login("user@example.com", "secret1") } is LoginApiError)
    }

    @Test
    fun code401IsWrongCredentialsAndOtherCodesAreErrors() {
        answer(401, """{"code":401,"message":"Unauthorised access"}""")
        assertEquals(LoginApiEmailOrPasswordIsIncorrect, runBlocking { repository.login("user@example.com", "secret1") })
        // A 500 with a non-JSON body still yields an error, and its message joins the status code
        // and the raw body.
        answer(500, "oops")
        val error = runBlocking { repository.login("user@example.com", "secret1") }
        assertTrue(error is LoginApiError && error.error?.message == "HTTP code: 500, message: oops")
    }

    @Test
    fun code420OnACodeLoginMeansAWrongCode() {
        // On the code endpoints the same 420 failure means the code was wrong. Each call needs its
        // own queued answer.
        answer(420, """{"code":420,"message":"Check OTP failed"}""")
        assertEquals(LoginApiOtpIsInvalid, runBlocking { repository.loginOtp("user@example.com", "secret1", "123456") })
        answer(420, """{"code":420,"message":"Check OTP failed"}""")
        assertEquals(LoginApiOtpIsInvalid, runBlocking { repository.loginBackup("user@example.com", "secret1", "backup-1234") })
    }

    @Test
    fun serverMessagesMapToLoginResults() {
        fun result(message: String) = LoginErrorResponse(400, message).getErrorResult()
        assertEquals(LoginApiEmailOrPasswordIsIncorrect, result("Unauthorised access"))
        assertEquals(LoginApiEmailOrPasswordIsIncorrect, result("User not found"))
        assertEquals(LoginApiOtpIsRequired, result("OTP Required"))
        assertEquals(LoginApiOtpIsInvalid, result("Check OTP failed"))
        assertEquals(LoginApiEmailNotConfirmed, result("User disabled"))
        // A message outside the known set maps to null rather than to any login result.
        assertNull(result("something else"))
    }
}
