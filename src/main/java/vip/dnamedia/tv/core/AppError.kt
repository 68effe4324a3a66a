package vip.dnamedia.tv.core

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * The complete, viewer-scoped taxonomy of playback/auth failures.
 *
 * Each subclass carries a viewer-safe [message]. The specific subclasses exist
 * so the retry policy of every call site can be exact: callers branch with
 * `when`, and the compiler enforces exhaustiveness, so no failure class can be
 * left unhandled.
 */
sealed class AppError(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** No route to the network at all. */
    class Offline(cause: Throwable? = null) :
        AppError("No internet connection. Check your network and press Select to retry.", cause)

    /** Connect or read timeout -- distinct from offline so copy can differ. */
    class Timeout(cause: Throwable? = null) :
        AppError("Lumen TV is taking too long to respond. Press Select to retry.", cause)

    /** Any 5xx / reset / handshake failure. */
    class ServerUnavailable(val status: Int, cause: Throwable? = null) :
        AppError("Lumen TV is temporarily unavailable. Press Select to retry.", cause)

    /** Bad email/password at login. */
    class InvalidCredentials : AppError("That email or password isn't right. Please try again.")

    /** The viewer's session is no longer accepted -- send them back in. */
    class Unauthorized(message: String = "Your session has ended. Please sign in again.", cause: Throwable? = null) :
        AppError(message, cause)

    /** Access policy refused. */
    class Forbidden(message: String? = null) :
        AppError(message ?: "This account isn't allowed to play media right now. Contact Lumen TV support.")

    /** A 404: the item is gone. */
    class NotFound : AppError("That title is no longer available.")

    /** A conflicting change; the caller should retry. */
    class Conflict(message: String? = null) :
        AppError(message ?: "That changed just now. Please try again.")

    /** A rejection that is not retryable and is explained on screen. */
    class Rejected(message: String) : AppError(message)

    /** The player itself failed. */
    class Playback(message: String, cause: Throwable? = null) : AppError(message, cause)

    /** A non-HTTP failure outside the taxonomy, still shown as a viewer-safe sentence. */
    class Unknown(cause: Throwable? = null) :
        AppError("Something went wrong. Press Select to retry.", cause)

    /**
     * UnknownHostException, SocketTimeoutException and SSLException are all IOExceptions, so in
     * from they must stay above the generic IOException branch or they would never be reached.
     */
    companion object {
        /**
         * Map a raw [Throwable] into a viewer-scoped [AppError]. Never lets an
         * `AppError` be re-wrapped.
         */
        fun from(t: Throwable): AppError = when (t) {
            is AppError -> t
            is UnknownHostException -> Offline(t)
            is SocketTimeoutException -> Timeout(t)
            // An SSL failure means the service is not reachable from here.
            is SSLException -> ServerUnavailable(status = 0, cause = t)
            is IOException -> {
                // A null message becomes empty, matches nothing, and so maps to ServerUnavailable.
                val msg = t.message?.lowercase().orEmpty()
                // Case-insensitive substring test: "Connection refused" becomes Offline, while
                // "Broken pipe" becomes ServerUnavailable with status 0.
                if (msg.contains("unreachable") || msg.contains("refused") ||
                    msg.contains("network") || msg.contains("enetunreach")
                ) Offline(t) else ServerUnavailable(status = 0, cause = t)
            }
            else -> Unknown(t)
        }

        /**
         * Map an HTTP [status] to the right class. The [duringLogin] flag
         * distinguishes the login call (401 → bad credentials) from every other
         * protected call (401 → session ended).
         */
        fun fromStatus(status: Int, duringLogin: Boolean = false): AppError = when (status) {
            // The same 401 means a wrong password at login but an ended session on any other call.
            401 -> if (duringLogin) InvalidCredentials() else Unauthorized()
            403 -> Forbidden()
            // Any status not listed, including 409 and 400, becomes ServerUnavailable keeping that
            // code; Conflict and Rejected never come from here.
            404 -> NotFound()
            else -> ServerUnavailable(status)
        }
    }
}
