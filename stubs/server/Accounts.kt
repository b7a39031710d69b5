// Server stand-in (test side): the account server (AccountApi, SessionApi) in memory.
// Register/confirm, login with password + TOTP or backup code, JWT access tokens and sessions,
// refresh/revoke, password reset/set/update, 2FA create/activate/confirm/list/delete, API keys.
// Whatever a real server would e-mail or text goes to the outbox.
package stubs.server

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.security.MessageDigest

/** One e-mail or text message the stand-in "sent": kind is confirm_email, reset_password, totp_confirm, totp_delete or sms_code. */
data class OutMessage(val to: String, val kind: String, val text: String, val link: String? = null, val code: String? = null)

internal class Reply(val response: MockResponse) : RuntimeException()
internal fun fail(code: Int, msg: String, vararg extra: Pair<String, Any?>): Nothing = throw Reply(accErr(code, msg, *extra))

internal class Otp(val id: Long, val secret: String, val backup: String, val created: Long, var status: String)
internal class User(val email: String, var passHash: String) {
    var confirmed = false
    val otps = mutableListOf<Otp>()
    val activeOtps get() = otps.filter { it.status == ACTIVE }
}
internal class Session(val id: String, val user: User, var expiresAt: Long, var otp: Boolean) {
    var revoked = false
    var generation = 0
    var token = ""
}
internal class ApiKey(val pub: String, val priv: String, val email: String, val expiresAt: Long?) {
    /** Rights a key holds: trade, withdraw, payment (transactions, transfers, addresses), history. */
    val rights = mutableSetOf("trade", "withdraw", "payment", "history")
}

internal const val ACTIVE = "active"
internal const val NEEDS_CONFIRM = "needs email confirmation"
internal const val NOT_ACTIVATED = "not activated"

internal class Accounts(private val appKey: String, private val linkBase: () -> String, private val outbox: MutableList<OutMessage>) {
    val users = linkedMapOf<String, User>()
    val sessions = linkedMapOf<String, Session>()
    val keys = linkedMapOf<String, ApiKey>()
    private val usedTokens = mutableSetOf<String>()
    private val jwt = Jwt(randomHex(32).toByteArray())
    private var otpSeq = 100L
    var accessTtlMs = 60 * 60 * 1000L
    var sessionTtlMs = 30L * 24 * 60 * 60 * 1000

    fun hash(email: String, pw: String): String = MessageDigest.getInstance("SHA-256")
        .digest("$email\u0000$pw".toByteArray()).joinToString("") { String.format("%02x", it) }

    fun strongEnough(pw: String) = pw.length >= 6 && pw.any { it.isDigit() } && pw.any { it.isUpperCase() }

    fun createUser(email: String, password: String, confirmed: Boolean) =
        User(email.toLowerCase(), hash(email.toLowerCase(), password)).also { it.confirmed = confirmed; users[it.email] = it }

    fun newOtp(user: User, secret: String = base32(ByteArray(20).also { random.nextBytes(it) }),
               backup: String = base32(ByteArray(10).also { random.nextBytes(it) })): Otp {
        user.otps.removeAll { it.status == NOT_ACTIVATED }
        return Otp(++otpSeq, secret, backup, System.currentTimeMillis() / 1000, NOT_ACTIVATED).also { user.otps.add(it) }
    }

    private fun mailToken(typ: String, user: User, ttlMs: Long, vararg extra: Pair<String, Any?>): String {
        val now = System.currentTimeMillis()
        return jwt.sign(linkedMapOf<String, Any?>("typ" to typ, "sub" to user.email, "iat" to now / 1000, "exp" to (now + ttlMs) / 1000, "jti" to randomHex(8)).apply { putAll(extra) })
    }

    private fun send(user: User, kind: String, path: String, token: String, text: String) {
        val link = linkBase() + path + "?token=" + token
        outbox.add(OutMessage(user.email, kind, "$text $link", link))
    }

    /** Claims of a mailed one-time token of the given type; "expired" or "invalid" otherwise. */
    private fun mailClaims(token: String?, typ: String): Pair<com.google.gson.JsonObject?, String> {
        val c = jwt.read(token) ?: return null to "invalid"
        if (c.str("typ") != typ || (c.str("jti") ?: "") in usedTokens) return null to "invalid"
        if ((c.str("exp")?.toLongOrNull() ?: 0) * 1000 < System.currentTimeMillis()) return null to "expired"
        return c to "ok"
    }

    fun newSession(user: User, otp: Boolean): Session {
        val now = System.currentTimeMillis()
        val s = Session(randomHex(12), user, now + sessionTtlMs, otp)
        s.token = jwt.sign(mapOf("typ" to "session", "sub" to user.email, "sid" to s.id, "iat" to now / 1000, "exp" to s.expiresAt / 1000))
        sessions[s.id] = s
        return s
    }

    fun accessToken(s: Session): String {
        val now = System.currentTimeMillis()
        return jwt.sign(mapOf("typ" to "access", "sub" to s.user.email, "sid" to s.id, "gen" to s.generation,
            "iat" to now / 1000, "exp" to minOf(now + accessTtlMs, s.expiresAt) / 1000, "jti" to randomHex(6)))
    }

    private fun tokens(s: Session) = mapOf("access_token" to accessToken(s), "session" to s.token)

    /** The session behind "Authorization: Bearer <access token>": 401 when unknown or revoked, 421 when expired. */
    fun bearer(req: RecordedRequest): Session {
        val c = jwt.read(req.getHeader("Authorization")?.removePrefix("Bearer")?.trim())
        if (c == null || c.str("typ") != "access") fail(401, "Unauthorised access")
        val s = sessions[c.str("sid")]
        if (s == null || s.revoked) fail(401, "Unauthorised access")
        val now = System.currentTimeMillis()
        if (s.expiresAt < now || (c.str("exp")?.toLongOrNull() ?: 0) * 1000 < now || (c.str("gen")?.toIntOrNull() ?: -1) < s.generation)
            fail(421, "Token is expired")
        return s
    }

    private fun otpOk(user: User, code: String?) = user.activeOtps.any { Totp.check(it.secret, code) }

    fun handle(method: String, path: String, url: HttpUrl, req: RecordedRequest, body: String): MockResponse? {
        val known = path.startsWith("/account/") || path.startsWith("/api-key") || path.startsWith("/session/")
        if (!known) return null
        if (req.getHeader("X-API-KEY") != appKey) fail(403, "Invalid API key")
        val b = parseObj(body)
        val ok = json(200, emptyMap<String, Any>())
        when ("$method $path") {
            "POST /account/register" -> {
                val email = b.str("email")?.trim()?.toLowerCase() ?: ""
                val pw = b.str("password") ?: ""
                if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) fail(400, "Invalid format for email")
                if (!strongEnough(pw)) fail(422, "Password is too weak")
                val u = users[email]
                if (u != null && u.confirmed) fail(400, "user already confirmed")
                val user = u ?: createUser(email, pw, false)
                user.passHash = hash(email, pw)
                send(user, "confirm_email", "account/email/confirm", mailToken("confirm", user, 24 * 3600_000L), "Confirm your e-mail:")
                return ok
            }
            "GET /account/email/confirm" -> {
                val (c, why) = mailClaims(url.queryParameter("token"), "confirm")
                val user = users.at(c?.str("sub"))
                if (c == null || user == null) fail(400, if (why == "expired") "token is expired" else "Invalid token")
                if (user.confirmed) fail(400, "user already confirmed")
                user.confirmed = true
                return ok
            }
            "POST /account/email/confirm/resend" -> {
                val user = users.at(b.str("email")?.trim()?.toLowerCase()) ?: fail(404, "User not found")
                if (user.confirmed) fail(400, "user already confirmed")
                send(user, "confirm_email", "account/email/confirm", mailToken("confirm", user, 24 * 3600_000L), "Confirm your e-mail:")
                return ok
            }
            "POST /account/auth" -> {
                val email = b.str("email")?.trim()?.toLowerCase() ?: ""
                val user = users[email] ?: fail(401, "User not found")
                if (user.passHash != hash(email, b.str("password") ?: "")) fail(401, "Unauthorised access")
                if (!user.confirmed) fail(420, "User disabled", "error" to "email_confirm_required")
                val active = user.activeOtps
                if (active.isNotEmpty()) {
                    val code = b.str("otp_code"); val backup = b.str("otp_backup_password")
                    when {
                        code != null -> if (!otpOk(user, code)) fail(420, "Check OTP failed", "error" to "otp_check_failed")
                        backup != null -> if (active.none { it.backup == backup.trim() && "backup:${it.id}" !in usedTokens }) fail(420, "Check OTP failed", "error" to "otp_check_failed")
                            else usedTokens.add("backup:" + active.first { it.backup == backup.trim() }.id)
                        else -> fail(420, "OTP Required", "error" to "otp_required")
                    }
                }
                return json(200, tokens(newSession(user, active.isNotEmpty())))
            }
            "POST /account/password/reset" -> {
                users.at(b.str("email")?.trim()?.toLowerCase())?.let {
                    send(it, "reset_password", "account/password/set", mailToken("reset", it, 3600_000L), "Set a new password:")
                }
                return ok
            }
            "POST /account/password/set" -> {
                val (c, _) = mailClaims(b.str("token"), "reset")
                val user = users.at(c?.str("sub"))
                if (c == null || user == null) fail(400, "token is expired")
                val pw = b.str("new_password") ?: ""
                if (!strongEnough(pw)) fail(422, "Password is too weak")
                user.passHash = hash(user.email, pw); usedTokens.add(c.str("jti")!!)
                return ok
            }
            "POST /account/password/update" -> {
                val user = bearer(req).user
                if (user.passHash != hash(user.email, b.str("old_password") ?: "")) fail(400, "wrong old password")
                val pw = b.str("new_password") ?: ""
                if (!strongEnough(pw)) fail(422, "Password is too weak")
                user.passHash = hash(user.email, pw)
                return ok
            }
            "POST /account/totp/create" -> {
                val user = bearer(req).user
                if (user.activeOtps.isNotEmpty() && !otpOk(user, b.str("passcode"))) fail(400, "otp is not valid")
                val otp = newOtp(user)
                return json(200, mapOf("backup_password" to otp.backup, "otp_id" to otp.id,
                    "otp_link" to "otpauth://totp/Exchange:${user.email}?issuer=Exchange&secret=${otp.secret}"))
            }
            "POST /account/totp/activate" -> {
                val user = bearer(req).user
                val otp = user.otps.find { it.id == b.str("otp_id")?.toLongOrNull() && it.status == NOT_ACTIVATED } ?: fail(404, "otp not found")
                if (!Totp.check(otp.secret, b.str("passcode"))) fail(400, "otp is not valid")
                otp.status = NEEDS_CONFIRM
                send(user, "totp_confirm", "account/totp/confirm", mailToken("totp_confirm", user, 24 * 3600_000L, "otp" to otp.id), "Confirm your two-factor authentication:")
                return json(200, tokens(newSession(user, true)))
            }
            "GET /account/totp/confirm" -> {
                val (c, _) = mailClaims(url.queryParameter("token"), "totp_confirm")
                val otp = users.at(c?.str("sub"))?.otps?.find { it.id == c?.str("otp")?.toLongOrNull() } ?: fail(422, "Invalid token")
                if (otp.status == ACTIVE) fail(400, "already confirmed")
                otp.status = ACTIVE; usedTokens.add(c!!.str("jti")!!)
                return ok
            }
            "GET /account/totp/list" -> {
                val user = bearer(req).user
                return json(200, mapOf("data" to user.otps.map {
                    mapOf("created" to it.created, "name" to "Authenticator ${it.id}", "otp_id" to it.id, "status" to it.status)
                }))
            }
            "POST /account/totp/delete" -> {
                val user = bearer(req).user
                val otp = user.otps.find { it.id == b.str("otp_id")?.toLongOrNull() } ?: fail(404, "otp not found")
                val code = b.str("passcode")
                if (!Totp.check(otp.secret, code) && otp.backup != code?.trim()) fail(400, "otp is not valid")
                send(user, "totp_delete", "account/totp/delete/confirm", mailToken("totp_delete", user, 24 * 3600_000L, "otp" to otp.id), "Confirm turning off two-factor authentication:")
                return ok
            }
            "GET /account/totp/delete/confirm" -> {
                val (c, _) = mailClaims(url.queryParameter("token"), "totp_delete")
                val user = users.at(c?.str("sub"))
                val otp = user?.otps?.find { it.id == c?.str("otp")?.toLongOrNull() } ?: fail(422, "Invalid token")
                user!!.otps.remove(otp); usedTokens.add(c!!.str("jti")!!)
                return ok
            }
            "POST /api-key" -> {
                val s = bearer(req)
                if (s.user.activeOtps.isEmpty() || !s.otp) fail(420, "OTP Required", "error" to "otp_required")
                val ttl = b.str("expire_duration_seconds")?.toLongOrNull() ?: 0
                val k = ApiKey(randomHex(16), randomHex(16), s.user.email, if (ttl > 0) System.currentTimeMillis() + ttl * 1000 else null)
                keys[k.pub] = k
                return json(200, mapOf("public_key" to k.pub, "private_key" to k.priv))
            }
            "POST /api-key/delete" -> {
                val user = bearer(req).user
                val k = keys.at(b.str("public_key"))
                if (k == null || k.email != user.email) fail(404, "api key not found")
                keys.remove(k.pub)
                return ok
            }
            "POST /session/access_token/refresh", "POST /session/totp/validate" -> {
                val c = jwt.read(b.str("session"))
                val s = sessions.at(c?.str("sid"))
                if (c == null || c.str("typ") != "session" || s == null || s.revoked) fail(401, "Unauthorised access")
                if (s.expiresAt < System.currentTimeMillis()) fail(420, "Session is expired")
                if (path.endsWith("validate")) {
                    if (!otpOk(s.user, b.str("passcode"))) fail(400, "otp is not valid")
                    s.otp = true
                }
                return json(200, tokens(s))
            }
            "POST /session/revoke" -> {
                bearer(req).revoked = true
                return ok
            }
        }
        return accErr(404, "Not found")
    }

    /** The API key behind HTTP Basic public:private, or null. */
    fun apiKey(pub: String?, priv: String?): ApiKey? = keys.at(pub)?.takeIf {
        it.priv == priv && (it.expiresAt == null || it.expiresAt > System.currentTimeMillis()) && users[it.email] != null
    }
}
