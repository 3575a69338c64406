/*
 * Checks LaunchHubBootstrap end to end. The test installs the stubs/hub-bootstrap script at the
 * fixed Bootstrap executable path, writes a pending plan under a temporary data root and asks the
 * handler to launch. A plan whose targetDirectory is not the installed app is refused and nothing
 * starts. A plan for /Applications/EasySale Hub.app succeeds, and the test then waits for a
 * bootstrap-started marker holding the arguments.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.MacOsPrivilegedHelperCommand.LaunchHubBootstrap
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalPathApi::class)
class HubBootstrapTest {
    @Test
    fun `starts the Bootstrap for a trusted plan and refuses a plan for another app`() {
        val bootstrap = Path.of(
            "/Library/Application Support/EasySale Hub/Bootstrap/EasySale Hub Bootstrap.app/Contents/MacOS/EasySale Hub Bootstrap",
        )
        Files.createDirectories(bootstrap.parent)
        // COPY_ATTRIBUTES keeps the script's execute permission so it can be launched.
        Files.copy(Path.of("stubs/hub-bootstrap"), bootstrap, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
        val dataRoot = Files.createTempDirectory("hub-data")
        val plan = Files.createDirectories(dataRoot.resolve("self-update")).resolve("pending-plan.json")
        val started = dataRoot.resolve("self-update/bootstrap-started")
        val handler = standInHandler()
        try {
            // The keys match HubSelfUpdatePlan. Only targetDirectory differs between the refused
            // plan and the accepted one.
            Files.writeString(plan, """{"targetDirectory":"/Applications/Other.app","executableRelativePath":"Contents/MacOS/EasySale Hub"}""")
            val refused = handler.handle(request(LaunchHubBootstrap(dataRoot.toString())))
            assertFalse(refused.success)
            assertEquals("Privileged Hub self-update target is not trusted", refused.errorMessage)
            assertFalse(Files.exists(started))

            Files.writeString(plan, """{"targetDirectory":"/Applications/EasySale Hub.app","executableRelativePath":"Contents/MacOS/EasySale Hub"}""")
            val response = handler.handle(request(LaunchHubBootstrap(dataRoot.toString())))
            assertTrue(response.success, response.errorMessage)
            // The marker may appear after the response arrives, so it is polled every 50 ms for up
            // to 10 seconds (10_000_000_000 ns).
            val deadline = System.nanoTime() + 10_000_000_000
            while (!Files.exists(started) && System.nanoTime() < deadline) Thread.sleep(50)
            // Expects the Bootstrap to have been started with --apply followed by the data root.
            assertEquals("--apply $dataRoot", Files.readString(started).trim())
        } finally {
            Files.deleteIfExists(bootstrap)
            dataRoot.deleteRecursively()
        }
    }
}
