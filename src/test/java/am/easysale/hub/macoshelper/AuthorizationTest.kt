/*
 * Checks that the handler answers AUTHORIZATION_DENIED in three cases: a form with no rights, a
 * form granted only another right, and text that is not base64. Each refusal must leave the target
 * slot untouched. Only the default form, granted system.privilege.admin, lets the delete run.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.MacOsPrivilegedApplicationSlot.UPDATE_OLD
import am.easysale.hub.core.MacOsPrivilegedHelperCommand.DeleteSlot
import am.easysale.hub.core.macOsPrivilegedApplicationPath
import java.nio.file.Files
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalPathApi::class)
class AuthorizationTest {
    @Test
    fun `only a form granted the administrator right reaches the executor`() {
        val token = newToken()
        val slot = makeBundle(macOsPrivilegedApplicationPath("hub", UPDATE_OLD, token))
        val handler = standInHandler()
        val command = DeleteSlot("hub", UPDATE_OLD, token)
        try {
            for (form in listOf(authorizationForm(emptyList()), authorizationForm(listOf("system.privilege.other")), "not base64!")) {
                val response = handler.handle(request(command, form))
                assertFalse(response.success)
                assertEquals("AUTHORIZATION_DENIED", response.errorCode)
                assertEquals("Administrator authorization is required.", response.errorMessage)
                // The bundle still existing after each refusal shows the delete never reached the
                // executor.
                assertTrue(Files.isDirectory(slot))
            }
            assertTrue(handler.handle(request(command)).success)
            assertFalse(Files.exists(slot))
        } finally {
            // Removes the slot if an assertion failed before the delete succeeded.
            slot.deleteRecursively()
        }
    }
}
