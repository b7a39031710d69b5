/*
 * Turns failures from network calls into log entries and user-facing messages. onError drops
 * offline and cancellation errors before logging. The HTTP helpers parse the error body with Gson
 * into InternalError and map its error.message and error.description to a string resource or raw
 * text, shown by toast or snackbar. Toast paths suppress any text mentioning "429" or "too many
 * request", so rate-limit errors never reach the user that way. Each parser reads
 * errorBody().string(), which OkHttp allows only once per response, so one HttpException should go
 * through only one parser.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.widget.Toast

import com.google.gson.Gson

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.account.AccountFragment
import mob.exchange.tech.conn.fragments.account.DepositFragment
import mob.exchange.tech.conn.fragments.account.WithdrawFragment
import mob.exchange.tech.conn.fragments.exchange.main.ExchangeMainFragment
import mob.exchange.tech.conn.models.TAG

import retrofit2.HttpException

import timber.log.Timber

object ErrorWrapper {

    /**
     * The fallback text covers throwables with no localized message; onErrorConsumer logs the
     * result at debug level.
     */
    val onErrorWrapper: (Throwable) -> String = {
        "${it.localizedMessage ?: "Something went wrong in RxJava Chain"} ${
        it.stackTrace ?: "empty stacktrace"
        }"
    }

    /**
     * Posts to the UI thread, so it can be called from background streams. It does nothing when
     * the fragment is detached (no activity or context) or when msg mentions a rate limit, the
     * same filter errToast uses.
     */
    fun BaseFragmentNavigation.toast(msg: String) {
        activity?.runOnUiThread {
            context?.takeIf {
                !msg.contains("429") && !msg.contains("too many request")
            }?.let {
                Toast.makeText(it, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun BaseFragmentNavigation.onApiError(err: String?) {
        return toast(err ?: getString(R.string.something_wrong_try_later))
    }

    /**
     * Only this exact server text gets a localized toast; any other error is logged under the
     * error tag and never shown.
     */
    fun ExchangeMainFragment.wrapError(err: String) {
        if (err == "Quantity not a valid number") {
            toast(getString(R.string.amount_not_a_valid))
            return
        }

        Timber
                .tag(TAG.ERROR.tag)
                .e(err)
    }

    fun onError(e: Throwable?, errorTag: String = "") {
        // Null, network-unreachable (see isOffline) and cancellation errors are dropped silently;
        // anything else is logged, with errorTag as the message when it is non-empty.
        e?.takeIf { !isOffline(it) && !isCancel(it) }?.let {
            if (errorTag.isEmpty()) Timber.e(it)
            else Timber.e(it, errorTag)
        }
    }

    /**
     * Shows the same deposit error text whatever err holds.
     */
    fun DepositFragment.onDepositError(err: Throwable?) {
        toast(getString(R.string.get_deposit_err))
    }

    fun WithdrawFragment.onWithdrawError(err: String?) {
        toast(err
                ?: getString(R.string.transaction_prohibited))
    }

    /**
     * Parses the error JSON and either calls onAccessKeyError for API-key forbidden errors or
     * shows a mapped snackbar. For example, "Insufficient funds" shows insufficient_funds. Nothing
     * is shown when the body is null or the fragment has no view.
     */
    fun WithdrawFragment.onWithdrawError(t: HttpException, onAccessKeyError: () -> Unit) {
        val strJson = t.response()?.errorBody()?.string()

        // Malformed JSON or missing fields end in the catch below, which logs the problem and
        // shows the generic snackbar.
        try {
        strJson?.let {
            val jsonErr = Gson()
                    .fromJson<InternalError>(it)

            when (jsonErr.error.message) {
                "Action is forbidden for this API key" -> {
                    onAccessKeyError()
                    // Returning here skips the snackbar, so the callback alone decides how a
                    // forbidden key is reported.
                    return
                }
                else -> {
                    // The case-insensitive flag applies only to "forbidden"; "403" must appear
                    // literally.
                    if (jsonErr.error.message.contains("403") && jsonErr.error.message.contains("forbidden", true)) {
                        onAccessKeyError()
                        return
                    }
                    view
                            ?.let { view ->
                                val errorMessage = when {
                                    // Description is checked before message, so a validation error
                                    // with this description shows amount_not_a_valid, not
                                    // empty_payment_id.
                                    jsonErr.error.description == "Amount is not a valid number or not set" -> {
                                        getString(R.string.amount_not_a_valid)
                                    }
                                    jsonErr.error.message == "Validation error" -> {
                                        getString(R.string.empty_payment_id)
                                    }
                                    jsonErr.error.message == "Insufficient funds" -> {
                                        getString(R.string.insufficient_funds)
                                    }
                                    else -> getString(R.string.something_wrong_try_later)
                                }
                                SharedActions.showSnackbar(view, errorMessage)
                            }
                }
            }
        }
        } catch (e: Exception) {
            Timber
                    .tag(TAG.ERROR.tag)
                    .e(e.localizedMessage ?: "")
            view?.let { SharedActions.showSnackbar(it, getString(R.string.something_wrong_try_later)) }
        }
    }

    fun AccountFragment.onAccountError(err: String?) {
        when {
            // This is a case-sensitive match. Other errors are shown as given, and null gives the
            // generic text, all through toast's rate-limit filter.
            err?.contains("403 Forbidden") == true -> {
                toast(getString(R.string.balance_forbidden))
            }
            else -> {
                toast(err ?: getString(R.string.something_wrong_try_later))
            }
        }
    }

    /**
     * Same mapping as onAccountError for callers holding only a Context. errToast does not switch
     * threads, so callers must already be on the main thread.
     */
    fun onBalanceError(context: Context, err: String?) {
        when {
            err?.contains("403 Forbidden") == true -> {
                errToast(context, context.getString(R.string.balance_forbidden))
            }
            else -> {
                errToast(context, err)
            }
        }
    }

    fun errToast(context: Context, err: String?) {
        // A null err passes this filter and shows the generic retry-later text.
        if ((err?.contains("429") == true || err?.contains("too many request") == true).not()) {
            Toast.makeText(
                    context,
                    err
                            ?: context.getString(R.string.something_wrong_try_later),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun onErrorConsumer(t: Throwable) {
        Timber
                .tag(TAG.ERROR.tag)
                .d(onErrorWrapper(t))
    }

    /**
     * Returns the JSON body's description, or its message when the description is empty. Every
     * listed exception is caught, so failures log and return the throwable's localized message or
     * "". A non-HTTP throwable, for example, takes the ClassCastException branch.
     */
    @Throws(NullPointerException::class, ClassCastException::class)
    fun parseError(t: Throwable): String {
        return try {
            val strJson = (t as HttpException)
                    .response()
                    ?.errorBody()
                    ?.string() ?: ""

            val gson = Gson()

            val err = gson.fromJson<InternalError>(strJson)

            if (err.error.description == "") {
                return err.error.message
            }

            err.error.description

        } catch (err: ClassCastException) {
            Timber
                    .tag(TAG.ERROR.tag)
                    .e(err.localizedMessage ?: "")
            t.localizedMessage ?: ""
        } catch (err: NullPointerException) {
            Timber
                    .tag(TAG.ERROR.tag)
                    .e(err.localizedMessage ?: "")
            t.localizedMessage ?: ""
        } catch (err: Exception) {
            Timber
                    .tag(TAG.ERROR.tag)
                    .e(err.localizedMessage ?: "")
            t.localizedMessage ?: ""
        }
    }

    /**
     * Returns a string resource id rather than text. A null body, an unknown message or any parse
     * failure gives something_wrong_try_later.
     */
    fun parseHttpException(e: HttpException): Int {
        return try {
            val strJson = e.response()?.errorBody()?.string()
            val gson = Gson()

            strJson?.let {
                val err = gson.fromJson<InternalError>(it)
                when (err.error.message) {
                    "Insufficient funds" -> R.string.insufficient_funds
                    "Validation error" -> {
                        // Within "Validation error", only this description means a bad amount;
                        // every other validation failure is reported as a missing payment id.
                        if (err.error.description == "Amount is not a valid number or not set") {
                            R.string.amount_not_a_valid
                        } else {
                            R.string.empty_payment_id
                        }
                    }
                    else -> R.string.something_wrong_try_later
                }
            } ?: R.string.something_wrong_try_later
        } catch (e: Exception) {
            R.string.something_wrong_try_later
        }
    }

    /**
     * HTTP errors deliver the JSON error.message. Other throwables deliver their localized message
     * or toString. Parse failures deliver the exception's toString.
     */
    fun parseAPIError(t: Throwable, receiver: (message: String) -> Unit) {
        try {
            if (t is HttpException) {
                val jsonString = Gson()
                val str = t.response()?.errorBody()?.string() ?: App.instance.getString(R.string.something_wrong_try_later)

                val apiError = jsonString.fromJson<InternalError>(str).error.message

                return receiver(apiError)
            }

            receiver(t.localizedMessage ?: t.toString())
        } catch (e: Exception) {
            receiver(e.toString())
        }
    }

    private fun parse(e: Throwable): String {
        return e.localizedMessage ?: e.message ?: e.toString()
    }

    /**
     * DNS failure, socket timeout and refused connection count as offline; null counts as not
     * offline.
     */
    fun isOffline(e: Throwable?) = (e is UnknownHostException) || (e is SocketTimeoutException) || (e is ConnectException)

    /**
     * On the JVM, coroutine cancellation exceptions are this type as well.
     */
    fun isCancel(e: Throwable?) = e is CancellationException
}
