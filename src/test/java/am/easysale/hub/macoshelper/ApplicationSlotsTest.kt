/*
 * Runs copy, move and delete commands through the whole handler, with the stubs/ tools, against
 * real paths under /Applications. Each test instance draws its own token, so its slot paths do not
 * clash with other tests. removeBundles deletes the scratch folder and every slot path afterwards.
 * Refusals are expected as PRIVILEGED_OPERATION_FAILED with the handler's exact message.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.MacOsPrivilegedApplicationSlot.CURRENT
import am.easysale.hub.core.MacOsPrivilegedApplicationSlot.REPAIR_NEW
import am.easysale.hub.core.MacOsPrivilegedApplicationSlot.UPDATE_NEW
import am.easysale.hub.core.MacOsPrivilegedApplicationSlot.UPDATE_OLD
import am.easysale.hub.core.MacOsPrivilegedHelperCommand.CopyBundleToSlot
import am.easysale.hub.core.MacOsPrivilegedHelperCommand.DeleteSlot
import am.easysale.hub.core.MacOsPrivilegedHelperCommand.MoveSlot
import am.easysale.hub.core.MacOsPrivilegedHelperResponse
import am.easysale.hub.core.macOsPrivilegedApplicationPath
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalPathApi::class)
class ApplicationSlotsTest {
    private val handler = standInHandler()
    private val token = newToken()
    private val scratch: Path = Files.createTempDirectory("slots")
    private val current = macOsPrivilegedApplicationPath("hub", CURRENT, null)
    private val updateNew = macOsPrivilegedApplicationPath("hub", UPDATE_NEW, token)
    private val updateOld = macOsPrivilegedApplicationPath("hub", UPDATE_OLD, token)

    @BeforeTest
    fun createApplicationsFolder() {
        // The slot paths are fixed under /Applications, so that folder must exist where the tests
        // run.
        Files.createDirectories(Path.of("/Applications"))
    }

    @AfterTest
    fun removeBundles() {
        // deleteRecursively does nothing for a path that does not exist, so cleanup works
        // whichever test ran.
        listOf(scratch, current, updateNew, updateOld).forEach { it.deleteRecursively() }
    }

    private fun assertRefused(response: MacOsPrivilegedHelperResponse, message: String) {
        assertFalse(response.success)
        assertEquals("PRIVILEGED_OPERATION_FAILED", response.errorCode)
        assertEquals(message, response.errorMessage)
    }

    @Test
    fun `copies a trusted bundle into a new slot and refuses other slots and identities`() {
        val source = makeBundle(scratch.resolve("EasySale Hub.app"))
        val response = handler.handle(request(CopyBundleToSlot("hub", source.toString(), UPDATE_NEW, token)))
        assertTrue(response.success, response.errorMessage)
        // The copy lands at the UPDATE_NEW slot path with the bundle's executable in place.
        assertTrue(Files.isRegularFile(updateNew.resolve("Contents/MacOS/EasySale Hub")))

        // CURRENT is not a new-application slot, so copying straight over the installed app is
        // refused.
        assertRefused(
            handler.handle(request(CopyBundleToSlot("hub", source.toString(), CURRENT, token))),
            "Copy target is not a trusted new-application slot",
        )
        // A bundle whose Info.plist names another identifier is refused, even when the target is a
        // valid new slot such as REPAIR_NEW.
        val stranger = makeBundle(scratch.resolve("Other.app"), bundleIdentifier = "com.example.other")
        assertRefused(
            handler.handle(request(CopyBundleToSlot("hub", stranger.toString(), REPAIR_NEW, token))),
            "Application bundle identifier does not match trusted identity",
        )
    }

    @Test
    fun `moves current out to an old slot and a new slot into current, and refuses moves that skip current`() {
        makeBundle(current)
        makeBundle(updateNew)
        // Order matters: the installed app first moves out to UPDATE_OLD, then UPDATE_NEW moves
        // into CURRENT, which leaves UPDATE_NEW empty.
        assertTrue(handler.handle(request(MoveSlot("hub", CURRENT, UPDATE_OLD, token))).success)
        assertTrue(handler.handle(request(MoveSlot("hub", UPDATE_NEW, CURRENT, token))).success)
        assertTrue(current.exists() && updateOld.exists() && !updateNew.exists())

        // A move between two non-CURRENT slots is refused even though both slot paths are valid.
        makeBundle(updateNew)
        assertRefused(
            handler.handle(request(MoveSlot("hub", UPDATE_NEW, UPDATE_OLD, token))),
            "Privileged application move is not allowed",
        )
    }

    @Test
    fun `deletes a slot and the links inside it but not what they point at`() {
        val outside = Files.writeString(scratch.resolve("outside"), "kept")
        // A symlink inside the bundle points at a scratch file. That file must still hold "kept"
        // after the slot is deleted, so deletion has to remove the link rather than follow it.
        Files.createSymbolicLink(makeBundle(updateOld).resolve("Contents/link"), outside)
        val response = handler.handle(request(DeleteSlot("hub", UPDATE_OLD, token)))
        assertTrue(response.success, response.errorMessage)
        assertFalse(Files.exists(updateOld))
        assertEquals("kept", Files.readString(outside))
    }
}
