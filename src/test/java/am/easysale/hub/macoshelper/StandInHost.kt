/*
 * Shared helpers for the helper tests. standInHandler builds the handler with the stubs/ tools.
 * authorizationForm makes a random 32-byte form and records the rights it should receive. request
 * wraps a command with a new id and, by default, an admin form. makeBundle lays out a minimal app
 * bundle.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.MacOsPrivilegedHelperCommand
import am.easysale.hub.core.MacOsPrivilegedHelperRequest
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

/** The handler as the program builds it, with the macOS tools at their stand-ins in stubs/. */
internal fun standInHandler(): MacOsPrivilegedHelperHandler = MacOsPrivilegedHelperHandler(
    executor = SystemMacOsPrivilegedCommandExecutor(
        plistBuddy = Path.of("stubs/PlistBuddy").toAbsolutePath(),
        ditto = Path.of("stubs/ditto").toAbsolutePath(),
    ),
)

/**
 * A new external form; the Security stand-in grants it the rights listed, and none when the list
 * is empty.
 */
internal fun authorizationForm(rights: List<String> = listOf("system.privilege.admin")): String {
    val form = Random.nextBytes(32)
    if (rights.isNotEmpty()) {
        // Grants are files in the folder named by AUTHORIZATION_STANDIN_DIR, which must be set
        // whenever rights are given. Each file is named by the form's 64 lowercase hex digits and
        // lists one right per line.
        val grants = Files.createDirectories(Path.of(System.getenv("AUTHORIZATION_STANDIN_DIR")))
        Files.writeString(grants.resolve(form.joinToString("") { "%02x".format(it) }), rights.joinToString("\n"))
    }
    return Base64.getEncoder().encodeToString(form)
}

/**
 * Each call draws a new requestId and, unless a form is passed, a new admin-granted form.
 */
internal fun request(command: MacOsPrivilegedHelperCommand, form: String = authorizationForm()) =
    MacOsPrivilegedHelperRequest(requestId = UUID.randomUUID().toString(), authorizationExternalForm = form, command = command)

/** A slot token that no other test uses. */
internal fun newToken(): String = UUID.randomUUID().toString()

/**
 * The Info.plist identifier defaults to the trusted am.easysale.hub, and the executable name
 * matches the trusted executableName, so only an explicit bundleIdentifier makes the bundle
 * untrusted.
 */
internal fun makeBundle(bundle: Path, bundleIdentifier: String = "am.easysale.hub"): Path {
    val contents = Files.createDirectories(bundle.resolve("Contents/MacOS"))
    Files.writeString(
        bundle.resolve("Contents/Info.plist"),
        """
        <?xml version="1.0" encoding="UTF-8"?>
        <plist version="1.0"><dict>
        <key>CFBundleIdentifier</key><string>$bundleIdentifier</string>
        <key>CFBundleExecutable</key><string>EasySale Hub</string>
        <key>CFBundlePackageType</key><string>APPL</string>
        </dict></plist>
        """.trimIndent(),
    )
    Files.writeString(contents.resolve("EasySale Hub"), "#!/bin/sh\n")
    // Mode rwxr-xr-x makes the placeholder an executable regular file, like the executable in a
    // real bundle.
    Files.setPosixFilePermissions(contents.resolve("EasySale Hub"), PosixFilePermissions.fromString("rwxr-xr-x"))
    return bundle
}
