/*
 * Checks the Deeplink helpers that pull a token out of a VIEW intent's data. Each helper answers
 * only for its own path prefix and returns everything after that prefix. A missing intent or
 * missing data gives null.
 */
package mob.exchange.tech.conn.coreui

import android.content.Intent
import android.net.Uri
import mob.exchange.tech.conn.Deeplink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The links the e-mails carry: each kind yields its token once, and the token is everything after
 * the prefix.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeeplinkTest {

    private fun intent(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun registrationTokenIsReadOnce() {
        val intent = intent("https://exchange.example/account/email/confirm?token=abc123")
        assertEquals("abc123", Deeplink.getRegistrationToken(intent))
        // The second call on the same intent gives null, so the first read consumes the token.
        assertNull(Deeplink.getRegistrationToken(intent))

        // A second path form is also accepted as a registration link.
        assertEquals("xyz", Deeplink.getRegistrationToken(intent("https://exchange.example/confirm-email?token=xyz")))
    }

    @Test
    fun eachLinkKindHasItsOwnPrefix() {
        val reset = intent("https://exchange.example/account/password/set?token=r1&lang=en")
        assertNull(Deeplink.getRegistrationToken(reset))
        assertNull(Deeplink.get2faCreateToken(reset))
        // The token runs to the end of the link, query included.
        assertEquals("r1&lang=en", Deeplink.getResetToken(reset))

        assertEquals("c1", Deeplink.get2faCreateToken(intent("https://exchange.example/account/totp/confirm?token=c1")))
        assertEquals("d1", Deeplink.get2faDeleteToken(intent("https://exchange.example/account/totp/delete/confirm?token=d1")))
        // The 2FA creation link is not taken as a deletion link, although both carry a token.
        assertNull(Deeplink.get2faDeleteToken(intent("https://exchange.example/account/totp/confirm?token=c1")))
    }

    @Test
    fun noIntentOrDataGivesNoToken() {
        assertNull(Deeplink.getRegistrationToken(null))
        assertNull(Deeplink.getResetToken(Intent()))
    }
}
