// Server stand-in (test side): the KYC part of the account server (KycApi) in memory.
// Status, create, update with per-field errors, phone save/code check/delete (the code goes to
// the outbox as a text), documents upload/list/get/delete with size checks, request verification,
// reset a rejected status; review() moves a pending request on, as a reviewer would.
package stubs.server

import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.time.LocalDate
import java.time.Period
import java.util.Locale

internal class Doc(val id: Int, val kind: String, val name: String, val bytes: ByteArray, val contentType: String)

internal class KycRecord(val email: String) {
    var status = "initial"
    var reason: String? = null
    val fields = linkedMapOf<String, String>()
    var phone: String? = null
    var phoneCode: String? = null
    var mobileConfirmed = false
    var smsCode: String? = null
    val docs = mutableListOf<Doc>()
    val undeletable = linkedMapOf<String, Int>()
    var confirmed = false
}

internal class Kyc(private val accounts: Accounts, private val outbox: MutableList<OutMessage>) {
    val records = linkedMapOf<String, KycRecord>()
    private var docSeq = 1
    /** Accepted size range per document kind, bytes (as the app checks before uploading). */
    private val sizes = mapOf("identity" to 500_000L..10_000_000L, "selfie" to 500_000L..10_000_000L, "address" to 524_288L..10_485_760L)

    // Field keys of /kyc/user, with the request names the app's models may use for them.
    private val names = linkedMapOf("address_1" to "addressFirst", "address_2" to "addressSecond", "city" to "city", "zip" to "postcode",
        "country" to "country", "first_name" to "firstName", "last_name" to "lastName", "birthday" to "dateBirth", "nationality" to "citizenship")

    private fun msg(code: Int, message: String) = json(code, mapOf("message" to message))

    fun handle(method: String, path: String, url: HttpUrl, req: RecordedRequest, bytes: ByteArray): MockResponse? {
        if (!path.startsWith("/kyc/")) return null
        val user = accounts.bearer(req).user
        val b = parseObj(String(bytes))
        val ok = json(200, emptyMap<String, Any>())
        if ("$method $path" == "POST /kyc/create") {
            if (records.containsKey(user.email)) return msg(400, "KYC request already exists")
            records[user.email] = KycRecord(user.email).also { r -> b.str("address_1")?.takeIf { it.isNotBlank() }?.let { r.fields["address_1"] = it } }
            return ok
        }
        val r = records[user.email] ?: return msg(404, "KYC request not found")
        val editable = r.status == "initial"
        when ("$method $path") {
            "GET /kyc/status" -> return json(200, linkedMapOf("status" to r.status, "request_reason" to r.reason))
            "GET /kyc/user" -> return json(200, fieldsJson(r, user.email))
            "POST /kyc/update" -> {
                if (!editable) return msg(400, "KYC request cannot be changed in status ${r.status}")
                val given = names.entries.associate { (snake, camel) -> snake to b.str(snake, camel) }
                val errors = linkedMapOf<String, List<String>>()
                given.forEach { (k, v) -> fieldError(k, v?.trim().orEmpty())?.let { errors[k] = listOf(it) } }
                if (errors.isNotEmpty()) return json(422, errors)
                given.forEach { (k, v) -> if (v != null) r.fields[k] = v.trim() }
                return ok
            }
            "POST /kyc/save_mobile_phone" -> {
                val code = b.str("countryCode", "country_code", "mobile_phone_country_code")?.filter { it != '+' && it != ' ' && it != '-' }.orEmpty()
                val phone = b.str("phone", "mobile_phone")?.filter { it != ' ' && it != '-' }.orEmpty()
                if (!Regex("\\d{1,4}").matches(code) || !Regex("\\d{4,14}").matches(phone) || code.length + phone.length > 15)
                    return msg(406, "Incorrect phone number")
                if (r.mobileConfirmed && r.phone != null) return msg(400, "Mobile phone already confirmed, delete it first")
                r.phoneCode = code; r.phone = phone; r.mobileConfirmed = false
                r.smsCode = (1000 + random.nextInt(9000)).toString()
                outbox.add(OutMessage("+$code$phone", "sms_code", "Your verification code: ${r.smsCode}", code = r.smsCode))
                return ok
            }
            "POST /kyc/check_mobile_phone" -> {
                if (r.phone == null || r.smsCode == null) return msg(400, "No mobile phone to check")
                if (b.str("code")?.trim() != r.smsCode) return msg(406, "Verification code is incorrect")
                r.mobileConfirmed = true; r.smsCode = null
                return ok
            }
            "POST /kyc/delete_mobile_phone" -> {
                r.phone = null; r.phoneCode = null; r.mobileConfirmed = false; r.smsCode = null
                return ok
            }
            "POST /kyc/request_verification" -> {
                if (r.status != "initial" && r.status != "information_requested") return msg(400, "KYC request is in status ${r.status}")
                val missing = listOf("first_name", "last_name", "birthday", "nationality", "address_1", "city", "zip", "country")
                    .filter { r.fields[it].isNullOrBlank() }.toMutableList()
                if (!r.mobileConfirmed) missing.add("mobile_phone")
                if (r.docs.none { it.kind == "identity" }) missing.add("identity_doc")
                if (r.docs.none { it.kind == "selfie" }) missing.add("selfie_doc")
                if (missing.isNotEmpty()) return msg(400, "KYC request is not complete: ${missing.joinToString()}")
                r.status = "pending"; r.reason = null
                r.docs.groupBy { it.kind }.forEach { (k, d) -> r.undeletable[k] = d.maxOf { it.id } }
                return ok
            }
            "POST /kyc/reset_rejected_status" -> {
                if (r.status != "rejected" && r.status != "information_requested") return msg(400, "KYC status is not rejected")
                r.status = "initial"
                return ok
            }
            "GET /kyc/documents/user_docs" -> return json(200, linkedMapOf("identity" to docs(r, "identity"), "selfie" to docs(r, "selfie"), "address" to docs(r, "address")))
        }
        val kind = Regex("/kyc/documents/(identity|selfie|address)_doc").matchEntire(path)?.groupValues?.get(1) ?: return msg(404, "Not found")
        if (method == "POST") return upload(r, kind, req, bytes)
        val doc = r.docs.find { it.kind == kind && it.id == url.queryParameter("file_id")?.toIntOrNull() } ?: return msg(404, "File not found")
        if (method == "GET") return MockResponse().setResponseCode(200).setHeader("Content-Type", doc.contentType).setBody(Buffer().write(doc.bytes))
        if (method == "DELETE") {
            if (r.status == "pending" || r.status == "verified" || doc.id <= (r.undeletable[kind] ?: 0)) return msg(403, "Document cannot be deleted")
            r.docs.remove(doc)
            return ok
        }
        return msg(405, "Method not allowed")
    }

    private fun docs(r: KycRecord, kind: String) = r.docs.filter { it.kind == kind }.map { mapOf("id" to it.id, "name" to it.name) }

    private fun upload(r: KycRecord, kind: String, req: RecordedRequest, bytes: ByteArray): MockResponse {
        if (r.status == "verified" || r.status == "rejected") return msg(403, "KYC request cannot be changed in status ${r.status}")
        if (r.status == "initial" && r.docs.count { it.kind == kind && it.id > (r.undeletable[kind] ?: 0) } >= 3) return msg(400, "Too many documents")
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(req.getHeader("Content-Type").orEmpty())?.groupValues?.get(1) ?: return msg(400, "Multipart body expected")
        val reader = MultipartReader(Buffer().write(bytes), boundary)
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            if (!disposition.contains("name=\"file\"")) { part.body.readByteArray(); continue }
            val data = part.body.readByteArray()
            val range = sizes[kind]!!
            if (data.size < range.first) return msg(422, "File is too small, at least ${range.first} bytes")
            if (data.size > range.last) return msg(413, "File is too large, at most ${range.last} bytes")
            val original = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "photo.jpg"
            val doc = Doc(docSeq++, kind, "${kind}_${docSeq - 1}_$original", data, part.headers["Content-Type"] ?: "application/octet-stream")
            r.docs.add(doc)
            return json(200, mapOf("id" to doc.id, "name" to doc.name))
        }
        return msg(400, "Part \"file\" is missing")
    }

    private fun fieldError(key: String, v: String): String? {
        if (v.isEmpty()) return null
        return when (key) {
            "first_name", "last_name" -> if (v.length > 50 || !v.all { it.isLetter() || it == ' ' || it == '-' || it == '\'' }) "Only letters are allowed" else null
            "birthday" -> try {
                val age = Period.between(LocalDate.parse(v), LocalDate.now()).years
                if (age < 18) "You must be at least 18 years old" else if (age > 120) "Invalid date" else null
            } catch (e: Exception) { "Invalid date, use yyyy-MM-dd" }
            "country", "nationality" -> if (v !in Locale.getISOCountries()) "Unknown country" else null
            "zip" -> if (v.length > 12 || !v.all { it.isLetterOrDigit() || it == ' ' || it == '-' }) "Invalid postcode" else null
            else -> if (v.length > 100) "Too long" else null
        }
    }

    private fun fieldsJson(r: KycRecord, email: String): Map<String, Any?> {
        val count = { k: String -> r.docs.count { it.kind == k } }
        return linkedMapOf<String, Any?>("email" to email, "first_name" to r.fields["first_name"], "last_name" to r.fields["last_name"],
            "birthday" to r.fields["birthday"], "nationality" to r.fields["nationality"], "country" to r.fields["country"],
            "city" to r.fields["city"], "address_1" to r.fields["address_1"], "address_2" to r.fields["address_2"], "zip" to r.fields["zip"],
            "mobile_phone" to r.phone, "mobile_phone_country_code" to r.phoneCode, "mobile_confirmed" to r.mobileConfirmed,
            "identity_count" to count("identity"), "selfie_count" to count("selfie"), "address_count" to count("address"),
            "has_document_identity" to (count("identity") > 0), "has_document_selfie" to (count("selfie") > 0), "has_document_address" to (count("address") > 0),
            "identity_confirmed" to r.confirmed, "selfie_confirmed" to r.confirmed, "address_confirmed" to (r.confirmed && count("address") > 0),
            "last_undeletable_identity" to r.undeletable["identity"], "last_undeletable_selfie" to r.undeletable["selfie"],
            "last_undeletable_utility_bill" to r.undeletable["address"], "poa_visible" to true)
    }

    /** Stand-in only: a reviewer's decision on a pending request (verified, rejected or information_requested). */
    fun review(email: String, status: String, reason: String?) {
        val r = records[email.toLowerCase()] ?: error("no KYC request for $email")
        check(r.status == "pending") { "KYC request of $email is ${r.status}, not pending" }
        require(status in listOf("verified", "rejected", "information_requested")) { "unknown status $status" }
        r.status = status; r.reason = reason; r.confirmed = status == "verified"
    }
}
