/*
 * Runs a Unix-domain socket server that handles one framed JSON request per connection, one
 * connection at a time, on the thread that called serve. serve checks for macOS and root, claims
 * the running flag, clears any stale socket file, binds, and then loops on accept. The loop ends
 * when close clears the flag and closes the channel. Each connection reads one frame, decodes it,
 * passes it to the handler, and writes one response frame before the connection closes. The
 * finally block resets state and deletes the socket file, so the same instance can serve again.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.MacOsPrivilegedHelperRequest
import am.easysale.hub.core.MacOsPrivilegedHelperResponse
import java.io.IOException
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicBoolean
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import kotlinx.serialization.json.Json

class MacOsPrivilegedHelperServer(
    socketPath: Path = Path.of("/var/run/am.easysale.hub.helper.sock"),
    private val handler: MacOsPrivilegedHelperHandler = MacOsPrivilegedHelperHandler()
) : AutoCloseable {
    /**
     * Absolute and normalized so the existence checks, the bind and the deletion all refer to the
     * same location.
     */
    private val socketPath: Path = socketPath.toAbsolutePath().normalize()
    private val running = AtomicBoolean(false)
    /**
     * Rejecting unknown keys makes requests with extra fields fail to decode; "type" is the
     * discriminator key for any polymorphic field.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = false; classDiscriminator = "type" }
    /**
     * Volatile so that close on another thread sees the channel published by serve.
     */
    @Volatile private var serverChannel: ServerSocketChannel? = null

    fun serve() {
        requireMacOsRoot()
        // Claimed before the path is touched and outside the try, so a second concurrent serve
        // fails without its finally deleting the live socket.
        check(running.compareAndSet(false, true)) { "macOS privileged helper is already running" }
        Files.createDirectories(socketPath.parent)
        prepareSocketPath()
        try {
            ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
                serverChannel = server
                server.bind(UnixDomainSocketAddress.of(socketPath))
                // Set after bind because bind creates the file; rw-rw-rw- lets clients of any user
                // connect, and their requests are then gated by the handler's authorization check.
                Files.setPosixFilePermissions(socketPath, PosixFilePermissions.fromString("rw-rw-rw-"))
                while (running.get()) {
                    // close on another thread makes a blocked accept throw
                    // AsynchronousCloseException, which ends the loop; any other accept error
                    // propagates out of serve.
                    val client = try { server.accept() } catch (e: AsynchronousCloseException) { break }
                    client.use { channel ->
                        val input = Channels.newInputStream(channel)
                        val output = Channels.newOutputStream(channel)
                        // A read or decode failure, such as a malformed frame or an unknown key,
                        // yields null, and the connection is closed without a reply.
                        val request = runCatching { json.decodeFromString(MacOsPrivilegedHelperRequest.serializer(), HubFrameIo.readFrame(input).decodeToString()) }.getOrNull()
                        if (request != null) {
                            // A handler exception is replaced by a generic message that still
                            // carries the request id.
                            val response = runCatching { handler.handle(request) }.getOrElse {
                                MacOsPrivilegedHelperResponse(
                                    requestId = request.requestId,
                                    success = false,
                                    errorCode = "HELPER_INTERNAL_ERROR",
                                    errorMessage = "macOS privileged helper failed."
                                )
                            }
                            // A client that has already gone cannot get its response; the loop serves the next one.
                            try {
                                HubFrameIo.writeFrame(output, json.encodeToString(MacOsPrivilegedHelperResponse.serializer(), response).encodeToByteArray())
                            } catch (e: IOException) {
                            }
                        }
                    }
                }
            }
        } finally {
            // This also runs when bind or accept fails, so the flag is cleared and the socket file
            // is removed for the next serve.
            serverChannel = null
            running.set(false)
            Files.deleteIfExists(socketPath)
        }
    }

    /**
     * Removes a leftover endpoint only if it is a root-owned socket that nothing is listening on;
     * anything else aborts startup, and a missing path needs no work.
     */
    private fun prepareSocketPath() {
        if (!Files.exists(socketPath, LinkOption.NOFOLLOW_LINKS)) return
        require(!Files.isSymbolicLink(socketPath)) { "Privileged helper socket path is a symbolic link" }
        require(Files.getOwner(socketPath, LinkOption.NOFOLLOW_LINKS).name == "root") {
            "Privileged helper stale socket is not root-owned"
        }
        val mode = Files.getAttribute(socketPath, "unix:mode", LinkOption.NOFOLLOW_LINKS) as Int
        // File type bits must say S_IFSOCK
        require(mode and 0xF000 == 0xC000) { "Privileged helper stale endpoint is not a Unix socket" }
        // A successful connect means a live helper owns the socket, so startup stops and the file
        // is left in place.
        check(!isListening()) { "Another macOS privileged helper is already running" }
        Files.delete(socketPath)
    }

    /**
     * Any failure to connect, such as a refusal on a stale socket, counts as not listening.
     */
    private fun isListening(): Boolean = runCatching {
        SocketChannel.open(StandardProtocolFamily.UNIX).use { channel -> channel.connect(UnixDomainSocketAddress.of(socketPath)) }
        true
    }.getOrDefault(false)

    @Throws(IOException::class)
    override fun close() {
        running.set(false)
        serverChannel?.close()
    }
}

/**
 * After the OS check, runs id -u and requires exit status 0 and output of exactly "0"; stderr is
 * merged into the output, so any extra output fails the check.
 */
private fun requireMacOsRoot() {
    require((System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)) { "macOS privileged helper can run only on macOS" }
    val process = ProcessBuilder("/usr/bin/id", "-u").redirectErrorStream(true).start()
    val uid = process.inputStream.bufferedReader().use { it.readText().trim() }
    check(process.waitFor() == 0 && uid == "0") { "macOS privileged helper must run as root" }
}
