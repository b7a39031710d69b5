/*
 * Checks login input, exchanges credentials for an access token through the repository, then
 * fetches API keys and stores the logged-in state. login validates email, password and any code
 * locally, chooses the repository call by whether a code is present and its length, and maps each
 * repository result to a LoginResult. When no code is given, a successful first step stores the
 * token and session and returns CreateOtp. When a code is given, it goes on to getApiKeys. Both
 * paths that obtain keys end in finishLogin.
 */
package mob.exchange.tech.conn.interactors.auth.login

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.models.auth.login.CreateOtp
import mob.exchange.tech.conn.models.auth.login.EmailIsIncorrect
import mob.exchange.tech.conn.models.auth.login.EmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.EmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginApiCancelJob
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailNotConfirmed
import mob.exchange.tech.conn.models.auth.login.LoginApiEmailOrPasswordIsIncorrect
import mob.exchange.tech.conn.models.auth.login.LoginApiError
import mob.exchange.tech.conn.models.auth.login.LoginApiKeys
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsInvalid
import mob.exchange.tech.conn.models.auth.login.LoginApiOtpIsRequired
import mob.exchange.tech.conn.models.auth.login.LoginApiSuccess
import mob.exchange.tech.conn.models.auth.login.LoginCancelJob
import mob.exchange.tech.conn.models.auth.login.LoginError
import mob.exchange.tech.conn.models.auth.login.LoginResult
import mob.exchange.tech.conn.models.auth.login.LoginSuccess
import mob.exchange.tech.conn.models.auth.login.OtpIsInvalid
import mob.exchange.tech.conn.models.auth.login.OtpIsRequired
import mob.exchange.tech.conn.models.auth.login.PasswordIsIncorrect
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.models.single_event.SingleEvent
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.repository.login.ILoginRepository
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.verifyEmail
import mob.exchange.tech.conn.utils.verifyOtp
import mob.exchange.tech.conn.utils.verifyPassword

class LoginInteractor(private val loginRepository: ILoginRepository) : ILoginInteractor {
    override suspend fun login(email: String, password: String, otp: String?): LoginResult {
        val emailVerify = verifyEmail(email)
        val passwordVerify = verifyPassword(password)
        // A null code counts as valid, so only a supplied code is checked.
        val otpVerify = otp?.let { verifyOtp(it) } ?: true

        // The checks run in a fixed order and only the first failure is returned, e.g. a bad email
        // and a bad password yield EmailIsIncorrect.
        if (!emailVerify) {
            return EmailIsIncorrect
        }

        if (!passwordVerify) {
            return PasswordIsIncorrect
        }

        if (!otpVerify) {
            return OtpIsInvalid
        }

        // A 6-character code is a one-time password, anything else is a backup code
        val resultCreateAccessToken = if (otp != null) {
            if (otp.length == 6) {
                loginRepository.loginOtp(email, password, otp)
            } else {
                loginRepository.loginBackup(email, password, otp)
            }
        } else {
            loginRepository.login(email, password)
        }

        when (resultCreateAccessToken) {
            is LoginApiSuccess -> {
                // The token and session are stored even when no code was given, before CreateOtp
                // is returned below.
                Settings.accessToken = resultCreateAccessToken.token
                Settings.session = resultCreateAccessToken.session
                Settings.saveEmail(email)
            }
            is LoginApiEmailOrPasswordIsIncorrect -> return EmailOrPasswordIsIncorrect
            is LoginApiOtpIsInvalid -> return OtpIsInvalid
            is LoginApiOtpIsRequired -> return OtpIsRequired
            is LoginApiEmailNotConfirmed -> return EmailNotConfirmed
            is LoginApiError -> return LoginError(resultCreateAccessToken.error, resultCreateAccessToken.message)
            is LoginApiCancelJob -> {
                return LoginCancelJob
            }
            else -> {
                return LoginError()
            }
        }

        // Keys are fetched here only when a code was supplied.
        if (otp == null) {
            return CreateOtp
        }

        // Every other branch of the when returns, so the value is smart-cast to LoginApiSuccess
        // and its token is available.
        val accessToken = resultCreateAccessToken.token

        val apiKeys = loginRepository.getApiKeys(accessToken)

        if (apiKeys is LoginApiKeys) {
            finishLogin(apiKeys, email)

            return LoginSuccess
        } else {
            return when (apiKeys) {
                is LoginApiError -> LoginError(apiKeys.error, apiKeys.message)
                is LoginApiCancelJob -> return LoginCancelJob
                is LoginApiOtpIsRequired -> CreateOtp
                else -> {
                    return LoginError()
                }
            }
        }
    }

    override suspend fun loginWithApiKeys(accessToken: String, email: String?): LoginResult {
        // Without an email argument, the email already stored in Settings is used.
        when (val result = loginRepository.getApiKeys(accessToken)) {
            is LoginApiKeys -> {
                finishLogin(result, email ?: Settings.getUserEmail())

                return LoginSuccess
            }
            is LoginApiOtpIsRequired -> return OtpIsRequired
            is LoginApiCancelJob -> return LoginCancelJob
            else -> {
                // Any other result, including a LoginApiError, becomes a LoginError with no error
                // or message passed on.
                return LoginError()
            }
        }
    }

    override suspend fun userIsLogged(): Boolean {
        // Returns true only when the current value is a SingleEvent holding true. A null value or
        // a different type gives false.
        return (RXCache.isLogined.value as? SingleEvent<*>)?.value == true
    }

    private fun finishLogin(apiKeys: LoginApiKeys, email: String) {
        // Persists the key pair, swaps the stored password for the email, and rebuilds the API
        // client after the subscription manager has the keys. Then it marks the login and posts
        // true to isLogined.
        Settings.saveLoginCredentials(apiKeys.public_key, apiKeys.private_key)
        Settings.saveEmail(email)
        Settings.removePassword()
        ApplicationSubscriptionManager.login(apiKeys.public_key, apiKeys.private_key)
        App.createAPI()
        AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessLogin)
        Settings.setLogin(true)
        RXCache.isLogined.postValue(SingleEvent(true))
    }
}
