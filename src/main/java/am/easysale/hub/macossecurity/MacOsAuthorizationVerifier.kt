package am.easysale.hub.macossecurity

/**
 * Decides whether the client's AuthorizationExternalForm, as base64 text, holds administrator rights.
 */
interface MacOsAuthorizationVerifier {
    fun isAuthorized(authorizationExternalForm: String): Boolean
}
