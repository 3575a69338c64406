/*
 * Drives MacOsPrivilegedHelperServer over a Unix domain socket in a temp folder. Each client
 * writes one HubFrameIo frame holding a JSON request and reads one framed response. The single
 * test walks the server's life in order: a stale socket file left behind, startup, a served
 * request, a malformed request, a client that hangs up early and a second server on the same path.
 * After close, the thread must end and the socket file must be gone.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.MacOsPrivilegedApplicationSlot.UPDATE_OLD
import am.easysale.hub.core.MacOsPrivilegedHelperCommand.DeleteSlot
import am.easysale.hub.core.MacOsPrivilegedHelperRequest
import am.easysale.hub.core.MacOsPrivilegedHelperResponse
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

class MacOsPrivilegedHelperServerTest {
    /**
     * Commands are tagged with a "type" field, the discriminator the requests must carry to decode
     * into the right subclass.
     */
    private val json = Json { classDiscriminator = "type" }
    private val socketPath: Path = Files.createTempDirectory("helper").resolve("helper.sock")

    /**
     * Returns the channel still open, so the caller can either read the reply or hang up at once.
     */
    private fun sendFrame(frame: String): SocketChannel =
        SocketChannel.open(UnixDomainSocketAddress.of(socketPath)).also {
            HubFrameIo.writeFrame(Channels.newOutputStream(it), frame.encodeToByteArray())
        }

    /**
     * One full round trip with a fresh token: deleting the empty UPDATE_OLD slot must succeed, and
     * the reply must carry the request's id.
     */
    private fun assertServes() {
        val request = request(DeleteSlot("hub", UPDATE_OLD, newToken()))
        sendFrame(json.encodeToString(MacOsPrivilegedHelperRequest.serializer(), request)).use { channel ->
            val frame = HubFrameIo.readFrame(Channels.newInputStream(channel)).decodeToString()
            val response = json.decodeFromString(MacOsPrivilegedHelperResponse.serializer(), frame)
            assertEquals(request.requestId, response.requestId)
            assertTrue(response.success, response.errorMessage)
        }
    }

    @Test
    fun `clears a stale socket, answers framed requests, outlives a client that leaves early, refuses a second helper and removes its socket on close`() {
        // A socket that nothing listens on any more, as a killed helper leaves it.
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { it.bind(UnixDomainSocketAddress.of(socketPath)) }
        val server = MacOsPrivilegedHelperServer(socketPath, standInHandler())
        val serving = thread { server.serve() }
        try {
            val deadline = System.nanoTime() + 10_000_000_000
            // Connecting serves as the readiness probe: it fails until the server listens. The
            // loop gives up after 10 seconds or as soon as the server thread has died.
            while (runCatching { SocketChannel.open(UnixDomainSocketAddress.of(socketPath)).close() }.isFailure) {
                check(System.nanoTime() < deadline && serving.isAlive) { "helper did not start listening" }
                Thread.sleep(50)
            }
            assertServes()
            // A frame that is not a complete request gets no reply, and the first read sees end of
            // stream (-1) once the connection is closed.
            sendFrame("""{"requestId":"x"}""").use { channel -> assertEquals(-1, Channels.newInputStream(channel).read()) }
            // A client that leaves before its response is written must not stop the helper.
            sendFrame(json.encodeToString(MacOsPrivilegedHelperRequest.serializer(), request(DeleteSlot("hub", UPDATE_OLD, newToken())))).close()
            assertServes()

            // A second server on a live socket must fail at serve() rather than take over the
            // path, and the first server must keep answering afterwards.
            val second = assertFailsWith<IllegalStateException> { MacOsPrivilegedHelperServer(socketPath, standInHandler()).serve() }
            assertEquals("Another macOS privileged helper is already running", second.message)
            assertServes()
        } finally {
            // close must make serve() return on its thread; join waits up to 10 seconds so the
            // checks below see the final state.
            server.close()
            serving.join(10_000)
        }
        assertFalse(serving.isAlive)
        assertFalse(Files.exists(socketPath))
        // The temp folder can be deleted only because the socket file inside it is gone.
        Files.delete(socketPath.parent)
    }
}
