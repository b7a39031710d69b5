// Server stand-in (test side): shared helpers for the in-process exchange/account server.
// JSON, form and query reading, JWT (HS256), Base32 and TOTP (RFC 6238), time formatting.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import java.math.BigDecimal
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal val gson = GsonBuilder().disableHtmlEscaping().create()
internal val random = SecureRandom()

internal fun json(code: Int, body: Any?): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

/** Account/KYC/session server error body: {code, message} (LoginErrorResponse, SignupErrorResponse, KycErrorResponse). */
internal fun accErr(code: Int, message: String, vararg extra: Pair<String, Any?>) =
    json(code, linkedMapOf<String, Any?>("code" to code, "message" to message).apply { putAll(extra) })

/** Exchange error body: {"error":{code, message, description}} (utils/InternalError). */
internal fun exErr(http: Int, code: Int, message: String, description: String = "") =
    json(http, mapOf("error" to mapOf("code" to code, "message" to message, "description" to description)))

internal class ApiError(val http: Int, val code: Int, override val message: String, val description: String = "") : Exception(message)

internal fun parseObj(text: String?): JsonObject = try {
    JsonParser.parseString(if (text.isNullOrBlank()) "{}" else text).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
} catch (e: Exception) { JsonObject() }

/** First present, non-null key as a string (models may send snake_case or camelCase). */
internal fun JsonObject.str(vararg keys: String): String? {
    for (k in keys) { val e: JsonElement? = get(k); if (e != null && !e.isJsonNull) return if (e.isJsonPrimitive) e.asString else e.toString() }
    return null
}

internal fun <V> Map<String, V>.at(key: String?): V? = if (key == null) null else this[key]

internal fun parseForm(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }.associate {
    val i = it.indexOf('=')
    URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
}

internal fun dec(s: String?): BigDecimal? = try { if (s.isNullOrBlank()) null else BigDecimal(s.trim()).stripTrailingZeros() } catch (e: Exception) { null }
internal fun BigDecimal.out(): String = if (signum() == 0) "0" else stripTrailingZeros().toPlainString()
internal fun BigDecimal.isMultipleOf(step: BigDecimal) = step.signum() == 0 || remainder(step).signum() == 0

private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun isoTime(ms: Long): String = iso.format(java.time.Instant.ofEpochMilli(ms))
/** Accepts epoch millis or an ISO-8601 instant/date (history filters "from"/"till"). */
internal fun parseTime(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    s.toLongOrNull()?.let { return it }
    return try { java.time.Instant.parse(s).toEpochMilli() } catch (e: Exception) {
        try { java.time.LocalDate.parse(s.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() } catch (e2: Exception) { null }
    }
}

internal fun randomHex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { String.format("%02x", it) }

private val b64u = Base64.getUrlEncoder().withoutPadding()
private val b64d = Base64.getUrlDecoder()

internal fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance(alg).run { init(SecretKeySpec(key, alg)); doFinal(data) }

/** HS256 JSON Web Tokens; the app reads their "exp" with its JWT library. */
internal class Jwt(private val secret: ByteArray) {
    fun sign(claims: Map<String, Any?>): String {
        val head = b64u.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64u.encodeToString(gson.toJson(claims).toByteArray())
        return "$head.$body." + b64u.encodeToString(hmac("HmacSHA256", secret, "$head.$body".toByteArray()))
    }

    /** Claims of a well-signed token, or null; expiry is left to the caller. */
    fun read(token: String?): JsonObject? {
        val parts = token?.trim()?.split(".") ?: return null
        if (parts.size != 3) return null
        val want = b64u.encodeToString(hmac("HmacSHA256", secret, "${parts[0]}.${parts[1]}".toByteArray()))
        if (!java.security.MessageDigest.isEqual(want.toByteArray(), parts[2].toByteArray())) return null
        return try { parseObj(String(b64d.decode(parts[1]))) } catch (e: Exception) { null }
    }
}

private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/**
 * Output has no "=" padding, unlike RFC 4648 Base32, which pads to a multiple of eight characters;
 * for example, one byte gives two characters here instead of "XX======".
 */
internal fun base32(data: ByteArray): String {
    val sb = StringBuilder(); var buf = 0; var bits = 0
    for (b in data) {
        buf = (buf shl 8) or (b.toInt() and 0xff); bits += 8
        while (bits >= 5) { sb.append(B32[(buf shr (bits - 5)) and 31]); bits -= 5 }
    }
    if (bits > 0) sb.append(B32[(buf shl (5 - bits)) and 31])
    return sb.toString()
}

internal fun unbase32(s: String): ByteArray {
    val out = java.io.ByteArrayOutputStream(); var buf = 0; var bits = 0
    // Lower-case letters, spaces and "=" are accepted here, though RFC 4648 Base32 uses an
    // upper-case alphabet only. Leftover bits under a full byte at the end are dropped without
    // error.
    for (c in s.toUpperCase().filter { it != '=' && it != ' ' }) {
        val v = B32.indexOf(c); require(v >= 0) { "not base32" }
        buf = (buf shl 5) or v; bits += 5
        if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
    }
    return out.toByteArray()
}

/** RFC 6238 TOTP: HMAC-SHA1, 30 s steps, 6 digits. */
object Totp {
    fun code(secretBase32: String, timeMs: Long = System.currentTimeMillis()): String {
        val h = hmac("HmacSHA1", unbase32(secretBase32), ByteBuffer.allocate(8).putLong(timeMs / 30_000).array())
        val o = h[h.size - 1].toInt() and 0xf
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return String.format("%06d", n % 1_000_000)
    }

    /** Accepts the code of the current step and of one step either side (clock drift). */
    fun check(secretBase32: String, code: String?, timeMs: Long = System.currentTimeMillis()): Boolean =
        code != null && (-1..1).any { code(secretBase32, timeMs + it * 30_000L) == code.trim() }
}
