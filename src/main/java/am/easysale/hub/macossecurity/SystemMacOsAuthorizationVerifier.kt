/*
 * Implements the administrator check by calling the macOS Security framework through JNA.
 * isAuthorized decodes the base64 text and rebuilds an authorization from the 32 bytes. It then
 * asks for the admin right and frees the authorization whether the check passes, fails or throws.
 * The native library loads lazily on first use, and the two Structure classes mirror the C layouts
 * that AuthorizationCopyRights reads.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference
import java.util.Base64

private const val AUTHORIZATION_EXTERNAL_FORM_LENGTH: Int = 32
private const val ERR_AUTHORIZATION_SUCCESS: Int = 0
private const val AUTHORIZATION_FLAG_EXTEND_RIGHTS: Int = 2
private const val ADMIN_RIGHT: String = "system.privilege.admin"

/**
 * Checks the form with the Security framework's Authorization Services: the form must turn back
 * into an authorization that is granted the administrator right, extending rights where needed.
 */
class SystemMacOsAuthorizationVerifier : MacOsAuthorizationVerifier {
    override fun isAuthorized(authorizationExternalForm: String): Boolean {
        val externalForm = runCatching { Base64.getDecoder().decode(authorizationExternalForm) }.getOrNull()
        // Bad base64 and any length other than 32 bytes are refused before native code sees them,
        // since the external form has a fixed size.
        if (externalForm == null || externalForm.size != AUTHORIZATION_EXTERNAL_FORM_LENGTH) return false
        val reference = PointerByReference()
        // When rebuilding fails, no authorization exists, so the try/finally that frees it starts
        // only after this check.
        if (security.AuthorizationCreateFromExternalForm(externalForm, reference) != ERR_AUTHORIZATION_SUCCESS) return false
        val authorization = reference.value
        try {
            val item = AuthorizationItem.ByReference().apply { name = ADMIN_RIGHT }
            val rights = AuthorizationRights().apply {
                count = 1
                items = item
            }
            // Success (0) here means the requested admin right was granted. Any other status,
            // including denial, makes the check return false.
            return security.AuthorizationCopyRights(
                authorization,
                rights,
                null,
                AUTHORIZATION_FLAG_EXTEND_RIGHTS,
                null,
            ) == ERR_AUTHORIZATION_SUCCESS
        } finally {
            // Runs on every path out of the try block, so each rebuilt authorization is released
            // exactly once.
            security.AuthorizationFree(authorization, 0)
        }
    }
}

@Suppress("FunctionName")
internal interface SecurityFramework : Library {
    fun AuthorizationCreateFromExternalForm(externalForm: ByteArray, authorization: PointerByReference): Int

    fun AuthorizationCopyRights(
        authorization: Pointer,
        rights: AuthorizationRights,
        environment: Pointer?,
        flags: Int,
        authorizedRights: Pointer?,
    ): Int

    fun AuthorizationFree(authorization: Pointer, flags: Int): Int
}

/**
 * Resolved on the first isAuthorized call, so constructing the verifier does not load the native
 * library.
 */
private val security: SecurityFramework by lazy { Native.load("Security", SecurityFramework::class.java) }

/**
 * Field order and types follow the C AuthorizationItem. valueLength is a size_t, which NativeLong
 * matches on 64-bit macOS. value stays null with length 0 because the admin right carries no
 * value.
 */
@Structure.FieldOrder("name", "valueLength", "value", "flags")
internal open class AuthorizationItem : Structure() {
    @JvmField var name: String? = null
    @JvmField var valueLength: NativeLong = NativeLong(0)
    @JvmField var value: Pointer? = null
    @JvmField var flags: Int = 0

    /**
     * The ByReference variant makes JNA write the items field as a pointer to the item rather than
     * inline.
     */
    internal class ByReference : AuthorizationItem(), Structure.ByReference
}

/**
 * count of 1 tells the framework to read exactly one AuthorizationItem through items.
 */
@Structure.FieldOrder("count", "items")
internal class AuthorizationRights : Structure() {
    @JvmField var count: Int = 0
    @JvmField var items: AuthorizationItem.ByReference? = null
}
