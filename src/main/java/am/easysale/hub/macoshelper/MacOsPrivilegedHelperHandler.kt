/*
 * Turns one helper request into one response. The request's authorization data is checked first,
 * and the command reaches the executor only if that check passes. Both collaborators default to
 * system implementations but can be injected. An error while executing becomes a failure response
 * that keeps the request id instead of escaping to the caller.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.MacOsPrivilegedHelperRequest
import am.easysale.hub.core.MacOsPrivilegedHelperResponse
import am.easysale.hub.macossecurity.MacOsAuthorizationVerifier
import am.easysale.hub.macossecurity.SystemMacOsAuthorizationVerifier

class MacOsPrivilegedHelperHandler(
    private val authorizationVerifier: MacOsAuthorizationVerifier = SystemMacOsAuthorizationVerifier(),
    private val executor: MacOsPrivilegedCommandExecutor = SystemMacOsPrivilegedCommandExecutor()
) {
    fun handle(request: MacOsPrivilegedHelperRequest): MacOsPrivilegedHelperResponse {
        // A denial returns before the executor is touched, so no command runs without a passing
        // check.
        if (!authorizationVerifier.isAuthorized(request.authorizationExternalForm)) {
            return failure(request.requestId, "AUTHORIZATION_DENIED", "Administrator authorization is required.")
        }
        return try {
            executor.execute(request.command)
            MacOsPrivilegedHelperResponse(requestId = request.requestId, success = true)
        } catch (e: Throwable) {
            failure(
                request.requestId,
                "PRIVILEGED_OPERATION_FAILED",
                e.message?.takeIf { it.isNotBlank() } ?: "Privileged macOS operation failed."
            )
        }
    }

    private fun failure(requestId: String, code: String, message: String): MacOsPrivilegedHelperResponse =
        MacOsPrivilegedHelperResponse(requestId = requestId, success = false, errorCode = code, errorMessage = message)
}

/**
 * Matches any os.name containing "mac" in any case; a missing property is treated as empty and
 * fails the check.
 */
internal fun requireMacOs() {
    require((System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)) { "macOS privileged helper can run only on macOS" }
}
