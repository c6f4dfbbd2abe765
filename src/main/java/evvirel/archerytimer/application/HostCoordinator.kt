package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.ports.StatsPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.SyncHostPort
import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.TimerConfiguration
import java.security.SecureRandom
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * This timer as the window shows it and as its followers get it: shares it through [ports] with
 * a pairing code, applies what controllers send, and, while this window drives other timers,
 * shows the driven lead instead of the local [session].
 *
 * [clock] and [stats] are taken for the wiring's sake; nothing here needs them.
 * [localPresetIdentity] gives the active preset's id and localized title for what is published.
 */
class HostCoordinator(
    private val session: TimerSession,
    private val ports: List<SyncHostPort>,
    clock: ClockPort,
    private val localPresetIdentity: () -> Pair<String, String>,
    private val scope: CoroutineScope,
    private val persistSharing: (Boolean, String?) -> Unit,
    private val onConfigurationReceived: (TimerConfiguration) -> Unit,
    private val onAssignmentReceived: (LineAssignment) -> Unit,
    stats: StatsPort,
) {
    /** Hands an action to the driven timers; true when they took it. */
    var relay: (TimerAction) -> Boolean = { false }

    /** The driven lead's snapshot and clock offset (lead wall minus ours), or null when not driving. */
    var driven: () -> Pair<TimerSnapshot, Duration>? = { null }

    private val _state = MutableStateFlow(session.snapshot.value)
    val state: StateFlow<TimerSnapshot> = _state.asStateFlow()

    private val _sharing = MutableStateFlow(false)
    val sharing: StateFlow<Boolean> = _sharing.asStateFlow()

    private val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCode: StateFlow<String?> = _pairingCode.asStateFlow()

    private val _sharingFailure = MutableStateFlow<SyncError?>(null)

    /** Why sharing could not start; null once it starts again or is turned off. */
    val sharingFailure: StateFlow<SyncError?> = _sharingFailure.asStateFlow()

    /** Keeps the ports' opening and closing in the order asked. */
    private val switching = Mutex()

    private var published: TimerSnapshot? = null

    init {
        ports.forEach { port -> port.onMessage = { message -> scope.launch { receive(message) } } }
        scope.launch { session.snapshot.collect { republish() } }
        // A line assignment lasts while a controller is connected.
        scope.launch {
            combine(ports.map { it.remotes }) { remotes -> remotes.all { it.isEmpty() } }
                .distinctUntilChanged()
                .collect { alone -> if (alone) session.assign(null) }
        }
    }

    /** Starts or stops sharing; starting reuses the code or draws a new one. */
    fun share(on: Boolean) {
        val code = if (on) _pairingCode.value ?: newCode() else _pairingCode.value
        _pairingCode.value = code
        _sharingFailure.value = null
        _sharing.value = on
        persistSharing(on, code)
        scope.launch {
            switching.withLock {
                if (on && code != null) open(code) else ports.forEach { it.close() }
            }
        }
    }

    private suspend fun open(code: String) {
        try {
            ports.forEach { it.open(code) }
        } catch (e: SyncError) {
            _sharing.value = false
            _sharingFailure.value = e
            ports.forEach { it.close() }
        }
    }

    /** The stored sharing state at launch. */
    fun restore(shares: Boolean, code: String?) {
        _pairingCode.value = code
        if (shares) share(true)
    }

    fun perform(action: TimerAction) {
        if (!relay(action)) session.perform(action)
    }

    /** Recomputes [state] (the driven lead's when there is one) and publishes it when new. */
    fun republish() {
        val next = driven()?.let { (lead, offset) -> lead.copy(endsAt = lead.endsAt?.minus(offset)) }
            ?: session.snapshot.value
        _state.value = next
        val (presetId, presetTitle) = localPresetIdentity()
        val outgoing = next.copy(presetId = presetId, presetTitle = presetTitle)
        if (outgoing == published) return
        published = outgoing
        ports.forEach { it.publish(outgoing) }
    }

    /** Closes every port but keeps the sharing state, so sharing comes back at the next launch. */
    suspend fun closeForSuspend() {
        switching.withLock { ports.forEach { it.close() } }
    }

    fun stopAdvertising() {
        scope.launch { ports.forEach { it.stopAdvertising() } }
    }

    fun rename(name: String) {
        scope.launch { ports.forEach { it.rename(name) } }
    }

    private fun receive(message: ControlMessage) {
        when (message) {
            is ControlMessage.Act -> session.perform(message.action, message.at)
            is ControlMessage.Configure -> onConfigurationReceived(message.configuration)
            is ControlMessage.Assign -> onAssignmentReceived(message.assignment)
        }
    }

    private fun newCode(): String = random.nextInt(1_000_000).toString().padStart(6, '0')

    private companion object {
        val random = SecureRandom()
    }
}
