/*
 * Wraps each one-time-password repository call (create, activate, confirm, list, delete) in an
 * OtpResult, so callers receive a value, a cancellation flag or an error instead of a thrown
 * exception. Each suspend method makes one repository call and maps its outcome. The
 * CancellationException catch comes before the Exception catch because it is an Exception subtype
 * and would otherwise be reported as an error. activate also reads HTTP error bodies to tell a
 * rejected passcode apart from other failures, and otpIsDisabled is built on getOtpList.
 */
package mob.exchange.tech.conn.interactors.otp

import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.models.auth.otp.Otp
import mob.exchange.tech.conn.models.auth.otp.OtpMeta
import mob.exchange.tech.conn.models.auth.otp.OtpResult
import mob.exchange.tech.conn.models.auth.otp.network.OtpActivateResult
import mob.exchange.tech.conn.models.hawk.Settings
import mob.exchange.tech.conn.repository.otp.IOtpRepository

import retrofit2.HttpException

/**
 * Matched case-sensitively as a substring of the error body of a 400 response in activate.
 */
private const val ACTIVATE_WRONG_CODE = "otp is not valid"

class OtpInteractor(
    private val optRepository: IOtpRepository
) : IOtpInteractor {


    override suspend fun createOtp(otp: String?): OtpResult<OtpMeta> {
        try {
            val result = optRepository.toptCreate(
                otpCode = otp
            )
            // Copies the backup password, id and link from the repository response into OtpMeta
            // for the caller.
            return OtpResult(
                result = OtpMeta(
                    backupCode = result.backup_password,
                    otpId = result.otp_id,
                    link = result.otp_link
                )
            )
        }catch (ce : CancellationException) {
            return OtpResult(isCancelled = true )
        }catch (e: Exception) {
            return OtpResult(error = e)
        }
    }


    override suspend fun activate(optId: Long, passcode: String): OtpResult<OtpActivateResult> {
        try {

            return OtpResult(
                result = OtpActivateResult(
                    accessToken = optRepository.toptActivate(otpId = optId, passcode = passcode).access_token
                )
            )
        }catch (ce: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return if (e is HttpException) {

                // The error body is read once here; if it is missing it becomes an empty string,
                // which never contains the marker, so the response falls through to the generic
                // error branch.
                val responceBody = e.response()?.errorBody()?.string() ?: ""

                // a rejected code is reported as a result, not as an error
                if ( e.code() == 400 && responceBody.contains(ACTIVATE_WRONG_CODE) ) {

                    // Only this branch returns a result without an access token. Callers tell it
                    // apart from success by wrongOtp.
                    OtpResult(
                        result = OtpActivateResult(
                            wrongOtp = true
                        )
                    )

                }else {

                    // For example, a 500 response with body "x" gives the message "500: x", with
                    // the HttpException kept as the cause.
                    OtpResult(
                        error = Throwable(
                            message = e.code().toString() + ": " + responceBody,
                            cause = e
                        )
                    )
                }

            } else {
                // Any non-HTTP failure, such as a network error, is passed through unchanged.
                OtpResult(error = e)
            }
        }
    }


    override suspend fun confirmCreateOtp(token: String): OtpResult<Boolean> {
        try {
            return OtpResult(
                result = optRepository.toptConfirm(token = token)
            )
        } catch (ce: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }


    override suspend fun getOtpList(): OtpResult<List<Otp>> {
        try {
            return OtpResult(
                result = optRepository.getTotpList()
            )
        } catch (ce: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }


    override suspend fun otpIsDisabled(): Boolean {
        // Returns true only when the list was fetched and is empty; an error or cancellation
        // leaves result null, which gives false.
        return getOtpList().result?.let {
            it.isEmpty()
        } ?: false
    }


    override suspend fun deleteOtp(id: Long, code: String): OtpResult<Boolean> {
        try {
            return OtpResult(
                result = optRepository.deleteTotp(id = id, code = code)
            )
        } catch (ce: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }


    override suspend fun confirmDeleteOtp(token: String): OtpResult<Boolean> {
        try {
            return OtpResult(
                result = optRepository.confirmDeleteTotp(token = token)
            )
        } catch (ce: CancellationException) {
            return OtpResult(isCancelled = true)
        } catch (e: Exception) {
            return OtpResult(error = e)
        }
    }


    /**
     * Reads the email from Settings rather than the repository, so it needs no suspension.
     */
    override fun getUserEmail(): String {
        return Settings.getUserEmail()
    }


}
