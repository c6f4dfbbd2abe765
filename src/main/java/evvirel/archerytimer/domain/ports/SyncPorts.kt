package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** What a controller sends to a timer it drives. */
@Serializable
sealed class ControlMessage {
    /** [action] takes effect at [at], in the driven timer's wall time. */
    @Serializable
    data class Act(val action: TimerAction, val at: WallTime) : ControlMessage()

    @Serializable
    data class Configure(val configuration: TimerConfiguration) : ControlMessage()

    @Serializable
    data class Assign(val assignment: LineAssignment) : ControlMessage()
}

/** The serving side of sharing this timer: listens, advertises and serves controllers. */
interface SyncHostPort {
    /** Every connected controller. */
    val remotes: StateFlow<List<PeerDescriptor>>

    /** Called with every message a controller sends. */
    var onMessage: (ControlMessage) -> Unit

    /** Starts serving with the pairing [code] and advertising; throws [SyncError] when it cannot. */
    suspend fun open(code: String)

    /** Disconnects every controller, stops listening and advertising. */
    suspend fun close()

    /** Advertises under [name] from now on (again, when advertising had stopped). */
    suspend fun rename(name: String)

    suspend fun stopAdvertising()

    /** Sends [snapshot] to every controller, and to those that connect later. */
    fun publish(snapshot: TimerSnapshot)
}

/** A controller's connection to one timer it drives. */
interface SyncLink {
    val connected: StateFlow<Boolean>

    /** Why the connection failed or ended; null while connecting or connected. */
    val failureFlow: StateFlow<SyncError?>

    /** The driven timer's latest state, in its own wall time. */
    val snapshot: StateFlow<TimerSnapshot?>

    /** The driven timer's wall clock minus this one's. */
    val clockOffset: Duration

    /** Connects to [peer]; returns once connected or failed (then [failureFlow] says why). */
    suspend fun connect(peer: PeerDescriptor)

    suspend fun disconnect()

    fun send(message: ControlMessage)
}
