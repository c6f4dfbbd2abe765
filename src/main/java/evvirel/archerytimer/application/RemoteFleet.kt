package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.ports.StatsPort
import evvirel.archerytimer.domain.ports.SyncLink
import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerConfiguration
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The timers this window drives, each over its own [SyncLink]: actions and settings go to every
 * connected one, and the first connected one (the [lead]) is the one the window shows.
 *
 * [snapshotSource] gives the configuration to send; [assign] hands out a member's line
 * (device, is alternate, uses groups, member count). [stats] is taken for the wiring's sake.
 */
class RemoteFleet(
    private val connectTransport: (PeerDescriptor, String) -> SyncLink,
    private val clock: ClockPort,
    private val scope: CoroutineScope,
    private val snapshotSource: () -> TimerConfiguration,
    private val assign: (PeerDescriptor, Boolean, Boolean, Int) -> LineAssignment,
    private val changeover: LineChangeover,
    stats: StatsPort,
) {
    /** A driven timer; [session] is its connection, connecting, connected or failed. */
    class Member(val device: PeerDescriptor, val session: SyncLink) {
        /** Its latest state, in its own wall time. */
        val snapshot: TimerSnapshot? get() = session.snapshot.value

        /** Its wall clock minus ours. */
        val clockOffset: Duration get() = session.clockOffset
    }

    private val members = MutableStateFlow<List<Member>>(emptyList())

    /** Every member in connect order, connected or not. */
    val membersFlow: StateFlow<List<Member>> = members.asStateFlow()

    /** No member is connected: there is no timer to drive. */
    val isEmpty: Boolean get() = lead == null

    /** The first connected member. */
    val lead: Member? get() = members.value.firstOrNull { it.session.connected.value }

    /** Called on every change of a member's snapshot or connection and when a member leaves. */
    var onSnapshot: () -> Unit = {}

    private val following = mutableMapOf<Member, Job>()

    /** Connects [peer] with [code], replacing an earlier connection to it; never throws. */
    suspend fun connect(peer: PeerDescriptor, code: String) {
        find(peer)?.let { disconnect(it.device) }
        val member = Member(peer, connectTransport(peer, code))
        members.update { it + member }
        start(member)
    }

    suspend fun disconnect(peer: PeerDescriptor) {
        val member = find(peer) ?: return
        remove(listOf(member))
        if (!isEmpty) sendAssignments()
    }

    /** Connects a failed or lost member again over the same link and code. */
    suspend fun retry(peer: PeerDescriptor) {
        val member = find(peer) ?: return
        following.remove(member)?.cancel()
        member.session.disconnect()
        start(member)
    }

    suspend fun disconnectAll() {
        remove(members.value)
    }

    /** At shutdown: every member disconnected and dropped. */
    suspend fun forgetAll() {
        disconnectAll()
    }

    /** Sends [action] to every connected member, to take effect at the same moment on each. */
    fun perform(action: TimerAction) {
        val at = clock.wallNow() + ACTION_LEAD
        connected().forEach { it.session.send(ControlMessage.Act(action, at + it.clockOffset)) }
        if (action == TimerAction.stop) changeover.clear()
    }

    fun configure(config: TimerConfiguration) {
        connected().forEach { it.session.send(ControlMessage.Configure(config)) }
        sendAssignments()
    }

    /** Sends each connected member its line; every second one is an alternate. */
    fun sendAssignments() {
        val config = snapshotSource()
        val usesGroups = config.competitionMode && config.activePreset.details == 2
        val connected = connected()
        connected.forEachIndexed { index, member ->
            val assignment = assign(member.device, index % 2 == 1, usesGroups, connected.size)
            member.session.send(ControlMessage.Assign(assignment))
        }
    }

    private suspend fun start(member: Member) {
        try {
            member.session.connect(member.device)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The link reports its failure through failureFlow.
        }
        if (!member.session.connected.value || member !in members.value) return
        member.session.send(ControlMessage.Configure(snapshotSource()))
        sendAssignments()
        following[member] = scope.launch { follow(member) }
    }

    /** Passes on the member's snapshots and connection; the lead's completed end owes the line a changeover. */
    private suspend fun follow(member: Member) {
        var phase: Phase? = null
        combine(member.session.snapshot, member.session.connected) { snapshot, _ -> snapshot }.collect { snapshot ->
            onSnapshot()
            val next = snapshot?.phase ?: return@collect
            val endCompleted = next == Phase.endOver && phase != null && phase != Phase.endOver
            phase = next
            if (endCompleted && lead === member && !changeover.groupForced() && changeover.owed()) {
                changeover.consume()
            }
        }
    }

    private suspend fun remove(gone: List<Member>) {
        members.update { it - gone.toSet() }
        gone.forEach {
            following.remove(it)?.cancel()
            it.session.disconnect()
        }
        onSnapshot()
    }

    private fun find(peer: PeerDescriptor): Member? = members.value.firstOrNull { it.device.id == peer.id }

    private fun connected(): List<Member> = members.value.filter { it.session.connected.value }

    private companion object {
        /** How far ahead an action is sent, so every driven timer gets it before it takes effect. */
        val ACTION_LEAD = 300.milliseconds
    }
}
