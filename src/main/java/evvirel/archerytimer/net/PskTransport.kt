/*
 * Keeps one controller connection to a sharing timer. connect resolves the peer, then on
 * Dispatchers.IO it opens TCP, runs the PSK handshake and one ping/pong time exchange, and
 * launches follow to read snapshots until the link ends. The current reference holds the live
 * attempt's socket. connect's failure path, follow's ending and disconnect each clear it, and only
 * the compare-and-set winner updates the flows, so an ending caused by disconnect is not reported
 * as a failure.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.SyncLink
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.WallTime
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A controller's connection to a [PskHost]: finds the peer through [resolver], connects over
 * [PskTls] keyed with [code], measures the clock offset once, then follows the host's snapshots.
 */
class PskTransport(
    private val resolver: EndpointResolver,
    private val code: () -> String,
    private val scope: CoroutineScope,
) : SyncLink {
    private val _connected = MutableStateFlow(false)
    override val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _failure = MutableStateFlow<SyncError?>(null)
    override val failureFlow: StateFlow<SyncError?> = _failure.asStateFlow()

    private val _snapshot = MutableStateFlow<TimerSnapshot?>(null)
    override val snapshot: StateFlow<TimerSnapshot?> = _snapshot.asStateFlow()

    @Volatile
    override var clockOffset: Duration = Duration.ZERO
        private set

    /** The socket of the attempt or connection under way; cleared by whoever ends it first. */
    private val current = AtomicReference<Socket?>(null)

    @Volatile
    private var channel: WireChannel? = null

    override suspend fun connect(peer: PeerDescriptor) {
        // Empties current, so any earlier attempt or follow loop loses its compare-and-set and
        // stays silent.
        disconnect()
        _snapshot.value = null
        val socket = Socket()
        // Set before any blocking work, so a concurrent disconnect can close this socket and
        // unblock open.
        current.set(socket)
        try {
            val endpoint = resolver.endpoint(peer) ?: throw SyncError.unreachable("no address known for ${peer.id}")
            val opened = withContext(Dispatchers.IO) { open(socket, endpoint) }
            // Replaced by disconnect or a newer connect while open ran, so the new channel is
            // closed and dropped.
            if (current.get() !== socket) {
                opened.close()
                return
            }
            channel = opened
            _connected.value = true
            scope.launch(Dispatchers.IO) { follow(socket, opened) }
        } catch (e: CancellationException) {
            socket.close()
            throw e
        } catch (e: Exception) {
            socket.close()
            // Nothing to report when disconnect() ended the attempt.
            if (current.compareAndSet(socket, null)) {
                // SyncErrors thrown by open keep their kind; any other exception becomes
                // unreachable.
                _failure.value = e as? SyncError ?: SyncError.unreachable("${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    override suspend fun disconnect() {
        current.getAndSet(null)?.let { runCatching { it.close() } }
        channel?.close()
        channel = null
        _connected.value = false
        _failure.value = null
    }

    override fun send(message: ControlMessage) {
        // Commands are dropped, not queued, while not connected.
        if (_connected.value) channel?.send(WireMessage.Control(message))
    }

    /** TCP connect, TLS handshake and time exchange; blocking. */
    private fun open(socket: Socket, endpoint: Endpoint): WireChannel {
        try {
            socket.connect(InetSocketAddress(endpoint.host, endpoint.port), TIMEOUT_MS)
        } catch (e: IOException) {
            throw SyncError.unreachable("${endpoint.host}:${endpoint.port}: ${e.message}")
        }
        // The read timeout also bounds the handshake and the wait for the pong.
        socket.soTimeout = TIMEOUT_MS
        val tls = try {
            PskTls.connect(socket, code())
        } catch (e: IOException) {
            // A bad_record_mac or decrypt_error alert means the two codes differ.
            throw if (PskTls.keyMismatch(e)) SyncError.refusedCode("the timer refused the pairing code")
            else SyncError.unreachable("handshake: ${e.message}")
        }
        val opened = WireChannel(socket, tls, scope)
        val sent = System.currentTimeMillis()
        opened.send(WireMessage.Ping(WallTime(sent / 1_000.0)))
        val pong = opened.read() as? WireMessage.Pong ?: throw SyncError.unreachable("no time answer")
        // Assumes equal delays each way. Sent at 10 000 ms and answered at 10 200 ms gives a
        // midpoint of 10.1 s, so a pong of 12.1 s yields an offset of 2 s.
        val midpoint = (sent + System.currentTimeMillis()) / 2_000.0
        clockOffset = pong.wall - WallTime(midpoint)
        // Cleared because snapshots may be far apart; follow then blocks until data arrives or the
        // connection closes.
        socket.soTimeout = 0
        return opened
    }

    /** Reads snapshots until the connection ends; blocking. */
    private fun follow(socket: Socket, opened: WireChannel) {
        try {
            while (true) {
                // null means the host closed; messages other than State are ignored.
                val message = opened.read() ?: break
                if (message is WireMessage.State) _snapshot.value = message.snapshot
            }
        } catch (e: Exception) {
            // Ended by an I/O error: reported below like a close.
        }
        opened.close()
        // Reports loss only if this socket is still current.
        if (current.compareAndSet(socket, null)) {
            _connected.value = false
            _failure.value = SyncError.connectionLost("the timer closed the connection")
        }
    }

    private companion object {
        /** How long connecting, the handshake and the time exchange may each take. */
        const val TIMEOUT_MS = 5_000
    }
}
