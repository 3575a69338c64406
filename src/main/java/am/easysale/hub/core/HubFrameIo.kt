package am.easysale.hub.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A frame is a 4-byte big-endian length followed by that many bytes. Neither call closes the stream.
 */
object HubFrameIo {
    private const val MAX_FRAME_BYTES: Int = 1024 * 1024

    fun readFrame(input: InputStream): ByteArray {
        val data = DataInputStream(input)
        // readInt and readFully throw EOFException when the stream ends inside the frame.
        val length = data.readInt()
        if (length < 0 || length > MAX_FRAME_BYTES) throw IOException("Frame length $length is out of range")
        return ByteArray(length).also { data.readFully(it) }
    }

    fun writeFrame(output: OutputStream, payload: ByteArray) {
        val data = DataOutputStream(output)
        data.writeInt(payload.size)
        data.write(payload)
        data.flush()
    }
}
