/*
 * Checks the plain validation functions the auth screens call before any request. An email needs a
 * name, a single @ and a domain, with no spaces. Login passwords and one-time codes need at least
 * six characters. A sign-up password also needs a digit, a capital letter and a small letter.
 */
package mob.exchange.tech.conn.auth

import mob.exchange.tech.conn.utils.verifyEmail
import mob.exchange.tech.conn.utils.verifyOtp
import mob.exchange.tech.conn.utils.verifyPassword
import mob.exchange.tech.conn.utils.verifySignupPassword
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The input rules of the login, sign-up, password and 2FA screens (utils/LoginFormatterKt).
 */
class LoginFormatterTest {

    @Test
    fun emailNeedsNameAtAndDomain() {
        assertTrue(verifyEmail("user.name@mail.example.com"))
        // Each rejected address doubles as the assertion message, so a failure names the input
        // that slipped through.
        listOf("", "user", "user@", "@example.com", "user@@example.com", "user example@example.com")
            .forEach { assertFalse(it, verifyEmail(it)) }
    }

    @Test
    fun loginPasswordNeedsSixCharacters() {
        assertTrue(verifyPassword("abcdef"))
        assertFalse(verifyPassword("abcde"))
    }

    @Test
    fun signupPasswordNeedsLengthDigitCapitalAndSmallLetter() {
        assertTrue(verifySignupPassword("Secret1"))
        assertFalse("too short", verifySignupPassword("Sec1t"))
        assertFalse("no digit", verifySignupPassword("Secrets"))
        assertFalse("no capital letter", verifySignupPassword("secret1"))
        assertFalse("no small letter", verifySignupPassword("SECRET1"))
        // Digits and symbols count as neither capital nor small letters, so an all-capital
        // password with extras still fails.
        assertFalse("digits and symbols are no small letters", verifySignupPassword("SECRET1!_"))
    }

    @Test
    fun otpNeedsSixCharacters() {
        assertTrue(verifyOtp("123456"))
        assertTrue("a backup code is longer", verifyOtp("backup-code-1234"))
        assertFalse(verifyOtp("12345"))
        assertFalse(verifyOtp(""))
    }
}
