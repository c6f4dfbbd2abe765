package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.SyncHostPort
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.uuidString
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shares this timer: listens on a free TCP port, advertises it through [advertiser] and serves
 * any number of controllers, each over [PskTls] keyed with the pairing code. A controller first
 * sends a [WireMessage.Ping] and gets this clock's wall time back; from then on it receives every
 * published snapshot and its commands go to [onMessage] on [scope]'s dispatcher. Socket I/O runs
 * on [Dispatchers.IO]; [open], [close] and [rename] are called from [scope].
 */
class PskHost(
    private val identity: HostIdentity,
    private val advertiser: ServiceAdvertiser,
    private val scope: CoroutineScope,
    private val clock: ClockPort,
) : SyncHostPort {
    private val _remotes = MutableStateFlow<List<PeerDescriptor>>(emptyList())
    override val remotes: StateFlow<List<PeerDescriptor>> = _remotes.asStateFlow()

    private val _listeningPort = MutableStateFlow<Int?>(null)

    /** The port being served; null while not listening. */
    val listeningPort: StateFlow<Int?> = _listeningPort.asStateFlow()

    override var onMessage: (ControlMessage) -> Unit = {}

    private var name = identity.name
    private var server: ServerSocket? = null

    /** Every accepted connection, closed with the server. */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    /** The controllers past the time exchange, who get the snapshots. */
    private val controllers = CopyOnWriteArrayList<WireChannel>()

    @Volatile
    private var latest: TimerSnapshot? = null

    override suspend fun open(code: String) {
        stopServing()
        val listener = try {
            withContext(Dispatchers.IO) { ServerSocket(0) }
        } catch (e: IOException) {
            throw SyncError.listenerFailed("listen: ${e.message}")
        }
        server = listener
        _listeningPort.value = listener.localPort
        scope.launch(Dispatchers.IO) {
            while (true) {
                val client = try { listener.accept() } catch (e: IOException) { break }
                sockets += client
                // Accepted while the server was being closed: stopServing may have missed it.
                if (listener.isClosed) client.close()
                launch { serve(client, code) }
            }
        }
        try {
            advertiser.publish(name, listener.localPort, txt())
        } catch (e: Throwable) {
            stopServing()
            throw e
        }
    }

    override suspend fun close() {
        stopServing()
        advertiser.withdraw()
    }

    override suspend fun rename(name: String) {
        this.name = name
        val port = _listeningPort.value ?: return
        advertiser.publish(name, port, txt())
    }

    override suspend fun stopAdvertising() = advertiser.withdraw()

    override fun publish(snapshot: TimerSnapshot) {
        // Set before sending, so a controller joining meanwhile gets it either way.
        latest = snapshot
        for (controller in controllers) controller.send(WireMessage.State(snapshot))
    }

    private fun txt() = mapOf(
        ServiceRecord.TXT_ID to uuidString(identity.deviceId),
        ServiceRecord.TXT_KIND to identity.kind,
    )

    private fun stopServing() {
        val listener = server ?: return
        server = null
        runCatching { listener.close() }
        sockets.forEach { runCatching { it.close() } }
        controllers.clear()
        _remotes.value = emptyList()
        _listeningPort.value = null
    }

    /** One controller, from the handshake until it leaves; blocking, on [Dispatchers.IO]. */
    private fun serve(client: Socket, code: String) {
        val peer = PeerDescriptor(Uuid.random(), client.inetAddress.hostAddress, PeerDescriptor.Kind.unknown)
        var channel: WireChannel? = null
        try {
            client.soTimeout = SETUP_TIMEOUT_MS
            channel = WireChannel(client, PskTls.accept(client, code), scope)
            if (channel.read() !is WireMessage.Ping) return
            channel.send(WireMessage.Pong(clock.wallNow()))
            client.soTimeout = 0
            controllers += channel
            _remotes.update { it + peer }
            latest?.let { channel.send(WireMessage.State(it)) }
            while (true) {
                when (val message = channel.read() ?: break) {
                    is WireMessage.Control -> scope.launch { onMessage(message.message) }
                    is WireMessage.Ping -> channel.send(WireMessage.Pong(clock.wallNow()))
                    else -> Unit
                }
            }
        } catch (e: Exception) {
            // A refused code, a broken connection or a line that is no message: this controller is gone.
        } finally {
            if (channel != null && controllers.remove(channel)) _remotes.update { it - peer }
            channel?.close() ?: runCatching { client.close() }
            sockets -= client
        }
    }

    private companion object {
        /** How long the handshake and time exchange may take. */
        const val SETUP_TIMEOUT_MS = 5_000
    }
}
