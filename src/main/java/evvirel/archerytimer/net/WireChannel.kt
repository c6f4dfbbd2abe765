package evvirel.archerytimer.net

import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.bouncycastle.tls.TlsProtocol

/**
 * [WireMessage]s over an established TLS connection on [socket]. [read] blocks; [send] queues, and
 * a writer on [Dispatchers.IO] in [scope] writes in order. A failed write closes the connection.
 */
internal class WireChannel(private val socket: Socket, tls: TlsProtocol, scope: CoroutineScope) {
    private val input = tls.inputStream.bufferedReader()
    private val queue = Channel<WireMessage>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.IO) {
            try {
                for (message in queue) {
                    tls.outputStream.write((WireMessage.encode(message) + "\n").encodeToByteArray())
                    tls.outputStream.flush()
                }
            } catch (e: IOException) {
                close()
            }
        }
    }

    /** The next message; null once the other side has closed. */
    fun read(): WireMessage? = input.readLine()?.let(WireMessage::decode)

    fun send(message: WireMessage) {
        queue.trySend(message)
    }

    fun close() {
        queue.close()
        runCatching { socket.close() }
    }
}
