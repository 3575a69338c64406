package am.easysale.hub.core

import java.nio.file.Path

enum class MacOsPrivilegedApplicationSlot {
    CURRENT,
    UPDATE_NEW,
    UPDATE_OLD,
    REPAIR_NEW,
    REPAIR_OLD,
    ROLLBACK_NEW,
    ROLLBACK_OLD,
    UNINSTALL_OLD,
}

data class MacOsTrustedApplication(val bundleIdentifier: String, val executableName: String)

object MacOsTrustedApplications {
    private val byProduct = mapOf(
        "hub" to MacOsTrustedApplication(bundleIdentifier = "am.easysale.hub", executableName = "EasySale Hub"),
    )

    fun forProduct(productId: String): MacOsTrustedApplication? = byProduct[productId]
}

private val SLOT_TOKEN = Regex("[A-Za-z0-9-]{1,64}")

/**
 * CURRENT is the installed bundle; every other slot sits beside it in /Applications, so that a move
 * between slots stays a rename. The token becomes part of a path that root writes and deletes, so
 * only a short plain token is accepted.
 */
fun macOsPrivilegedApplicationPath(
    productId: String,
    slot: MacOsPrivilegedApplicationSlot,
    token: String?,
): Path {
    val application = requireNotNull(MacOsTrustedApplications.forProduct(productId)) {
        "Product has no trusted macOS application identity"
    }
    val applications = Path.of("/Applications")
    if (slot == MacOsPrivilegedApplicationSlot.CURRENT) return applications.resolve("${application.executableName}.app")
    require(token != null && SLOT_TOKEN.matches(token)) { "Application slot token is missing or invalid" }
    return applications.resolve(".${application.executableName}.${slot.name.lowercase()}.$token.app")
}
