/*
 * Defines the JSON messages exchanged with the privileged helper. A request carries an id, the
 * client's authorization form and exactly one command. The response echoes that id with a success
 * flag and, on failure, an error code and message. Commands form a sealed hierarchy, so the
 * serializer tags each one with its subclass; the server test uses the key "type". Slot and token
 * values in commands are the inputs that macOsPrivilegedApplicationPath turns into paths.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * One request per connection. authorizationExternalForm is the base64 text of the client's
 * 32-byte AuthorizationExternalForm.
 */
@Serializable
data class MacOsPrivilegedHelperRequest(
    val requestId: String,
    val authorizationExternalForm: String,
    val command: MacOsPrivilegedHelperCommand,
)

/**
 * errorCode and errorMessage default to null, so a successful response needs neither field in its
 * JSON.
 */
@Serializable
data class MacOsPrivilegedHelperResponse(
    val requestId: String,
    val success: Boolean,
    val errorCode: String? = null,
    val errorMessage: String? = null,
)

@Serializable
sealed class MacOsPrivilegedHelperCommand {
    @Serializable
    data class CopyBundleToSlot(
        val productId: String,
        val sourceBundlePath: String,
        val targetSlot: MacOsPrivilegedApplicationSlot,
        val token: String,
    ) : MacOsPrivilegedHelperCommand()

    @Serializable
    data class MoveSlot(
        val productId: String,
        val sourceSlot: MacOsPrivilegedApplicationSlot,
        val targetSlot: MacOsPrivilegedApplicationSlot,
        val token: String? = null,
    ) : MacOsPrivilegedHelperCommand()

    @Serializable
    data class DeleteSlot(
        val productId: String,
        val slot: MacOsPrivilegedApplicationSlot,
        val token: String? = null,
    ) : MacOsPrivilegedHelperCommand()

    /**
     * dataRoot names the folder whose self-update/pending-plan.json the bootstrap test writes
     * before sending this command.
     */
    @Serializable
    data class LaunchHubBootstrap(val dataRoot: String) : MacOsPrivilegedHelperCommand()
}
