/*
 * Checks the shared core rules without a running helper. It tests the HubFrameIo frame format on
 * in-memory streams. It also checks how macOsPrivilegedApplicationPath builds slot paths and
 * rejects bad tokens and products with no trusted identity.
 */
package am.easysale.hub.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class HubCoreRulesTest {
    /**
     * Builds a raw frame by hand, high length byte first and then the payload, so lengths the
     * writer never produces can be fed to readFrame. For -1, all four length bytes are 0xFF.
     */
    private fun frameOf(length: Int, vararg payload: Byte) =
        ByteArrayInputStream(byteArrayOf((length ushr 24).toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte(), *payload))

    @Test
    fun `frames carry a big-endian length and refuse bad lengths and early ends`() {
        val output = ByteArrayOutputStream()
        HubFrameIo.writeFrame(output, "hi".encodeToByteArray())
        // "hi" is two bytes, so the length prefix reads 0, 0, 0, 2.
        assertContentEquals(byteArrayOf(0, 0, 0, 2, 'h'.code.toByte(), 'i'.code.toByte()), output.toByteArray())
        assertContentEquals("hi".encodeToByteArray(), HubFrameIo.readFrame(ByteArrayInputStream(output.toByteArray())))

        assertFailsWith<IOException> { HubFrameIo.readFrame(frameOf(-1)) }
        // One byte over the 1 MiB limit is refused before any payload is read. A length of 3 with
        // only 2 payload bytes ends early with EOFException, as does a stream holding only 2 of
        // the 4 length bytes.
        assertFailsWith<IOException> { HubFrameIo.readFrame(frameOf(1024 * 1024 + 1)) }
        assertFailsWith<EOFException> { HubFrameIo.readFrame(frameOf(3, 1, 2)) }
        assertFailsWith<EOFException> { HubFrameIo.readFrame(ByteArrayInputStream(byteArrayOf(0, 0))) }
    }

    @Test
    fun `slot paths stay beside the installed app and need a plain token`() {
        // CURRENT returns before the token is checked, so any token, even null, is accepted.
        assertEquals(Path.of("/Applications/EasySale Hub.app"), macOsPrivilegedApplicationPath("hub", MacOsPrivilegedApplicationSlot.CURRENT, "ignored"))
        assertEquals(
            Path.of("/Applications/.EasySale Hub.rollback_old.a-1.app"),
            macOsPrivilegedApplicationPath("hub", MacOsPrivilegedApplicationSlot.ROLLBACK_OLD, "a-1"),
        )
        // null, empty, a value with '.' and '/', and 65 characters each fail the 1-to-64 character
        // [A-Za-z0-9-] pattern.
        for (token in listOf(null, "", "../x", "a".repeat(65))) {
            assertFailsWith<IllegalArgumentException> { macOsPrivilegedApplicationPath("hub", MacOsPrivilegedApplicationSlot.UPDATE_NEW, token) }
        }
        val unknown = assertFailsWith<IllegalArgumentException> { macOsPrivilegedApplicationPath("other", MacOsPrivilegedApplicationSlot.CURRENT, null) }
        assertEquals("Product has no trusted macOS application identity", unknown.message)
    }
}
