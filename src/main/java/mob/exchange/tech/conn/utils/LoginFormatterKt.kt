/*
 * Validates login fields: email against Android's email pattern, and login passwords and OTPs by a
 * minimum length of 6. Signup passwords must also contain a digit, an uppercase letter and a
 * lowercase letter.
 */
package mob.exchange.tech.conn.utils

import android.util.Patterns

fun verifyEmail(email: String): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun verifyPassword(password: String): Boolean {
    return password.length >= 6
}

fun verifySignupPassword(password: String): Boolean {
    var hasAtLeastOneDigit = false
    var hasAtLeastOneUpperCaseLetter = false
    var hasAtLeastOneLowerCaseLetter = false
    val isLongEnough = password.length >= 6

    // Each flag stays true once set. "Abc123" sets all three and passes, while "abcdef1" lacks an
    // uppercase letter and fails.
    password.forEach {
        if (hasAtLeastOneDigit.not()) {
            hasAtLeastOneDigit = it.isDigit()
        }
        if (hasAtLeastOneUpperCaseLetter.not()) {
            hasAtLeastOneUpperCaseLetter = it.isUpperCase()
        }
        if (hasAtLeastOneLowerCaseLetter.not()) {
            hasAtLeastOneLowerCaseLetter = it.isLowerCase()
        }
    }

    return isLongEnough && hasAtLeastOneDigit && hasAtLeastOneUpperCaseLetter && hasAtLeastOneLowerCaseLetter
}

fun verifyOtp(otp: String): Boolean {
    return otp.length >= 6
}
