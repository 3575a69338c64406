/*
 * Carries out privileged macOS application-slot commands: it copies a bundle into a fresh "new"
 * slot, moves bundles between the current slot and temporary slots, deletes a slot's tree, and
 * launches a root-owned bootstrap to apply a pending Hub self-update. execute dispatches each
 * command variant to one private handler. Copy, move and delete check bundles with
 * validateSourceBundle, which reads Info.plist keys through PlistBuddy via runTrusted and compares
 * them with the product's trusted identity. Slot paths come from macOsPrivilegedApplicationPath
 * using product id, slot and the token that tokenForSlot allows. Checks reject symbolic links and
 * existing destinations before anything on disk changes.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.HubSelfUpdateFiles
import am.easysale.hub.core.HubSelfUpdatePlan
import am.easysale.hub.core.MacOsPrivilegedApplicationSlot
import am.easysale.hub.core.MacOsPrivilegedHelperCommand
import am.easysale.hub.core.macOsPrivilegedApplicationPath
import am.easysale.hub.core.MacOsTrustedApplications
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * The tool and bootstrap paths can be overridden, but launchHubBootstrap still requires
 * bootstrapExecutable to equal the fixed path, so any other value only makes launching fail.
 */
class SystemMacOsPrivilegedCommandExecutor(
    private val plistBuddy: Path = Path.of("/usr/libexec/PlistBuddy"),
    private val ditto: Path = Path.of("/usr/bin/ditto"),
    private val bootstrapExecutable: Path = Path.of(
        "/Library/Application Support/EasySale Hub/Bootstrap/EasySale Hub Bootstrap.app/Contents/MacOS/EasySale Hub Bootstrap",
    ),
) : MacOsPrivilegedCommandExecutor {
    /**
     * With ignoreUnknownKeys off, a pending plan that carries any field HubSelfUpdatePlan does not
     * declare fails to decode.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
    }

    override fun execute(command: MacOsPrivilegedHelperCommand) {
        requireMacOs()
        when (command) {
            is MacOsPrivilegedHelperCommand.CopyBundleToSlot -> copyBundleToSlot(command)
            is MacOsPrivilegedHelperCommand.MoveSlot -> moveSlot(command)
            is MacOsPrivilegedHelperCommand.DeleteSlot -> deleteSlot(command)
            is MacOsPrivilegedHelperCommand.LaunchHubBootstrap -> launchHubBootstrap(command)
        }
    }

    /**
     * Only the three *_NEW slots may receive a copy. The source is validated before the copy and
     * the destination after it, so a copy that lands with the wrong identity throws.
     */
    private fun copyBundleToSlot(command: MacOsPrivilegedHelperCommand.CopyBundleToSlot) {
        val newSlots = setOf(
            MacOsPrivilegedApplicationSlot.UPDATE_NEW,
            MacOsPrivilegedApplicationSlot.REPAIR_NEW,
            MacOsPrivilegedApplicationSlot.ROLLBACK_NEW,
        )
        require(command.targetSlot in newSlots) { "Copy target is not a trusted new-application slot" }
        val source = Path.of(command.sourceBundlePath).toAbsolutePath().normalize()
        // Absoluteness is tested on the raw string because toAbsolutePath on the line above would
        // silently resolve a relative path against the working directory.
        require(Path.of(command.sourceBundlePath).isAbsolute) { "Privileged bundle source must be absolute" }
        validateSourceBundle(command.productId, source)
        val destination = macOsPrivilegedApplicationPath(
            productId = command.productId,
            slot = command.targetSlot,
            token = command.token,
        )
        // NOFOLLOW_LINKS makes even a dangling symbolic link at the destination count as existing,
        // so the copy is refused.
        require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) { "Privileged target already exists" }
        // ditto copies the source tree to the destination. Its combined output is kept only for
        // the failure message below.
        val result = runTrusted(listOf(ditto.toString(), source.toString(), destination.toString()))
        check(result.exitCode == 0 && Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(destination)) {
            "Could not copy application bundle: ${result.output}"
        }
        validateSourceBundle(command.productId, destination)
    }

    /**
     * Moves are limited to the pairs accepted by isAllowedMove. For example, CURRENT to UPDATE_OLD
     * builds the source path with a null token and the target path with the command token, which
     * must be non-null.
     */
    private fun moveSlot(command: MacOsPrivilegedHelperCommand.MoveSlot) {
        require(isAllowedMove(command.sourceSlot, command.targetSlot)) { "Privileged application move is not allowed" }
        val source = macOsPrivilegedApplicationPath(
            productId = command.productId,
            slot = command.sourceSlot,
            token = tokenForSlot(command.sourceSlot, command.token),
        )
        val destination = macOsPrivilegedApplicationPath(
            productId = command.productId,
            slot = command.targetSlot,
            token = tokenForSlot(command.targetSlot, command.token),
        )
        require(Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(source)) {
            "Privileged move source is missing or unsafe"
        }
        require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) { "Privileged move destination already exists" }
        validateSourceBundle(command.productId, source)
        try {
            // An atomic rename is tried first. If the file system cannot do it, a plain move is
            // used instead, which may not be atomic.
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source, destination)
        }
    }

    /**
     * A missing slot is a no-op. An existing slot must pass bundle validation before the recursive
     * delete, so a tree that fails validation throws and nothing is removed.
     */
    private fun deleteSlot(command: MacOsPrivilegedHelperCommand.DeleteSlot) {
        val path = macOsPrivilegedApplicationPath(
            productId = command.productId,
            slot = command.slot,
            token = tokenForSlot(command.slot, command.token),
        )
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            validateSourceBundle(command.productId, path)
        }
        safeDeleteTree(path)
    }

    private fun launchHubBootstrap(command: MacOsPrivilegedHelperCommand.LaunchHubBootstrap) {
        val dataRoot = Path.of(command.dataRoot).toAbsolutePath().normalize()
        // As in copyBundleToSlot, the raw string is checked, since the normalized value is always
        // absolute.
        require(Path.of(command.dataRoot).isAbsolute) { "Hub self-update data root must be absolute" }
        require(Files.isDirectory(dataRoot, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(dataRoot)) {
            "Hub self-update data root is missing or unsafe"
        }
        val pending = HubSelfUpdateFiles.pendingPlan(dataRoot)
        require(Files.isRegularFile(pending, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(pending)) {
            "Hub self-update plan is missing or unsafe"
        }
        // Malformed JSON or unknown keys throw here before any target check runs.
        val plan = json.decodeFromString(HubSelfUpdatePlan.serializer(), Files.readString(pending))
        // Only a plan targeting the fixed /Applications bundle with the fixed executable path is
        // accepted. Other fields of the plan are not inspected here.
        require(Path.of(plan.targetDirectory).toAbsolutePath().normalize() == Path.of("/Applications/EasySale Hub.app").toAbsolutePath().normalize()) {
            "Privileged Hub self-update target is not trusted"
        }
        require(plan.executableRelativePath == "Contents/MacOS/EasySale Hub") {
            "Privileged Hub self-update executable is not trusted"
        }
        val executable = bootstrapExecutable.toAbsolutePath().normalize()
        require(executable == Path.of(
            "/Library/Application Support/EasySale Hub/Bootstrap/EasySale Hub Bootstrap.app/Contents/MacOS/EasySale Hub Bootstrap",
        ).toAbsolutePath().normalize()) { "Privileged Bootstrap executable path is not trusted" }
        require(Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(executable)) {
            "Privileged Bootstrap executable is missing or unsafe"
        }
        // The owner name is accepted if it is "root" or ends with a backslash followed by root,
        // which is the domain-qualified form.
        require(Files.getOwner(executable, LinkOption.NOFOLLOW_LINKS).name.let { owner -> owner == "root" || owner.endsWith("\\root") }) {
            "Privileged Bootstrap executable is not root-owned"
        }
        // The bootstrap is started with the data root and is not waited on. Its merged output is
        // discarded, so this method returns as soon as the process starts.
        ProcessBuilder(executable.toString(), "--apply", dataRoot.toString())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    /**
     * Throws on the first failed check, in this order: unknown product, bad directory, bad
     * Info.plist, identifier, executable name, package type, and finally the executable file.
     */
    private fun validateSourceBundle(productId: String, source: Path) {
        val spec = requireNotNull(MacOsTrustedApplications.forProduct(productId)) {
            "Product has no trusted macOS application identity"
        }
        require(Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(source)) {
            "Application bundle source is missing or unsafe"
        }
        val infoPlist = source.resolve("Contents/Info.plist")
        require(Files.isRegularFile(infoPlist, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(infoPlist)) {
            "Application Info.plist is missing or unsafe"
        }
        require(plistValue(infoPlist, "CFBundleIdentifier") == spec.bundleIdentifier) {
            "Application bundle identifier does not match trusted identity"
        }
        require(plistValue(infoPlist, "CFBundleExecutable") == spec.executableName) {
            "Application executable name does not match trusted identity"
        }
        require(plistValue(infoPlist, "CFBundlePackageType") == "APPL") { "Application package type is not APPL" }
        // Normalizing and then checking startsWith rejects an executable name such as "../x" that
        // would resolve outside the bundle.
        val executable = source.resolve("Contents/MacOS").resolve(spec.executableName).normalize()
        require(
            executable.startsWith(source) &&
                Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(executable),
        ) {
            "Trusted application executable is missing or unsafe"
        }
    }

    private fun plistValue(infoPlist: Path, key: String): String? {
        val result = runTrusted(listOf(plistBuddy.toString(), "-c", "Print :$key", infoPlist.toString()))
        // A non-zero exit or blank output yields null. A missing CFBundlePackageType, for
        // instance, gives null, which fails the "APPL" comparison.
        return result.output.trim().takeIf { result.exitCode == 0 && it.isNotBlank() }
    }

    /**
     * Phase one moves CURRENT into one of the four *_OLD slots. Phase two moves any temporary slot
     * back into CURRENT. UPDATE_NEW to UPDATE_OLD, or CURRENT to CURRENT, matches neither phase
     * and returns false.
     */
    private fun isAllowedMove(
        source: MacOsPrivilegedApplicationSlot,
        target: MacOsPrivilegedApplicationSlot,
    ): Boolean {
        val phaseOneTargets = setOf(
            MacOsPrivilegedApplicationSlot.UPDATE_OLD,
            MacOsPrivilegedApplicationSlot.REPAIR_OLD,
            MacOsPrivilegedApplicationSlot.ROLLBACK_OLD,
            MacOsPrivilegedApplicationSlot.UNINSTALL_OLD,
        )
        if (source == MacOsPrivilegedApplicationSlot.CURRENT && target in phaseOneTargets) return true
        val phaseTwoSources = setOf(
            MacOsPrivilegedApplicationSlot.UPDATE_NEW,
            MacOsPrivilegedApplicationSlot.UPDATE_OLD,
            MacOsPrivilegedApplicationSlot.REPAIR_NEW,
            MacOsPrivilegedApplicationSlot.REPAIR_OLD,
            MacOsPrivilegedApplicationSlot.ROLLBACK_NEW,
            MacOsPrivilegedApplicationSlot.ROLLBACK_OLD,
            MacOsPrivilegedApplicationSlot.UNINSTALL_OLD,
        )
        return target == MacOsPrivilegedApplicationSlot.CURRENT && source in phaseTwoSources
    }

    /**
     * CURRENT ignores any token it is given. Every other slot throws when the token is null.
     */
    private fun tokenForSlot(slot: MacOsPrivilegedApplicationSlot, token: String?): String? =
        if (slot == MacOsPrivilegedApplicationSlot.CURRENT) null else {
            requireNotNull(token) { "Temporary application slot requires a token" }
        }

    /**
     * The root must not be a symbolic link. walkFileTree does not follow links by default, so
     * links inside the tree are deleted as entries and their targets are left alone.
     */
    private fun safeDeleteTree(root: Path) {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return
        require(!Files.isSymbolicLink(root)) { "Refusing to delete symbolic-link application root" }
        Files.walkFileTree(
            root,
            object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.delete(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    // An error while listing a directory is rethrown, so the walk stops instead of
                    // trying to delete that directory.
                    if (exc != null) throw exc
                    Files.delete(dir)
                    return FileVisitResult.CONTINUE
                }
            },
        )
    }

    /**
     * All output is read before waitFor. With stderr merged into stdout, this keeps a full pipe
     * from blocking the child process. The output is trimmed before it is returned.
     */
    private fun runTrusted(command: List<String>): CommandResult {
        require(command.isNotEmpty())
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return CommandResult(process.waitFor(), output.trim())
    }

    private data class CommandResult(val exitCode: Int, val output: String)
}
