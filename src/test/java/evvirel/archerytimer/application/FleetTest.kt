/*
 * Checks the application side of syncing in two halves. In the first, `RemoteFleet` drives two
 * fake links whose clocks are offset by +2 s and −1 s, and `LineControl` rotates the line details
 * between ends. In the second, `HostCoordinator` shares a local `TimerSession` through one fake
 * port that also serves as its audio, haptic and idle ports. All time comes from the test
 * scheduler's virtual clock, and `runCurrent` lets the launched coroutines react before each
 * check.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.ports.ControlMessage.Act
import evvirel.archerytimer.domain.ports.ControlMessage.Assign
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.ports.SilentStats
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.ports.SyncHostPort
import evvirel.archerytimer.domain.ports.SyncLink
import evvirel.archerytimer.domain.session.Detail.ab
import evvirel.archerytimer.domain.session.Detail.cd
import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.Preset
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.domain.session.TimerAction.start
import evvirel.archerytimer.domain.session.TimerAction.stop
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Driving other timers, and sharing this one. */
class FleetTest {
    /**
     * A link with a fixed clock offset. Connecting only flips `connected`, and every message sent
     * is recorded in order for the assertions.
     */
    private class Link(override val clockOffset: Duration) : SyncLink {
        override val connected = MutableStateFlow(false)
        override val failureFlow = MutableStateFlow<SyncError?>(null)
        override val snapshot = MutableStateFlow<TimerSnapshot?>(null)
        val sent = mutableListOf<ControlMessage>()
        override suspend fun connect(peer: PeerDescriptor) { connected.value = true }
        override suspend fun disconnect() { connected.value = false }
        override fun send(message: ControlMessage) { sent += message }
    }

    /**
     * One object plays the sync host and the sound, haptic and idle ports. `open` throws the
     * configured failure when one is set and otherwise records the code it opened with.
     */
    private class Port : SyncHostPort, AudioPort, HapticPort, IdlePort {
        override val remotes = MutableStateFlow(emptyList<PeerDescriptor>())
        override var onMessage: (ControlMessage) -> Unit = {}
        var open: String? = null
        var failure: SyncError? = null
        var published: TimerSnapshot? = null
        override suspend fun open(code: String) { open = failure?.let { throw it } ?: code }
        override suspend fun close() { open = null }
        override suspend fun rename(name: String) = Unit
        override suspend fun stopAdvertising() = Unit
        override fun publish(snapshot: TimerSnapshot) { published = snapshot }
        override fun play(sound: Sound) = Unit
        override fun preschedule(scheduled: List<ScheduledSound>) = Unit
        override fun cancelScheduled() = Unit
        override fun begin() = Unit
        override fun end() = Unit
    }

    /**
     * Each peer's name is its index here: peer "0" gets the +2 s link and peer "1" the −1 s link.
     */
    private val links = listOf(Link(2.seconds), Link((-1).seconds))
    private val config = TimerConfiguration(Preset.indoor, false, true, false, true, "en", WallTime(0.0), 10)
    private lateinit var line: LineControl
    private val port = Port()
    private val received = mutableListOf<Any?>()
    private lateinit var session: TimerSession

    /** Two timers driven, with the line rotation wired as the desktop wires it. */
    private suspend fun TestScope.fleet(): RemoteFleet {
        // Fresh per call, so each test starts with no group forced and no changeover owed.
        line = LineControl(SchedulerClock(testScheduler))
        val changeover = LineChangeover({ line.group != null }, { line.owesChangeover }, line::changeOver, line::startOver)
        // The link factory ignores its second argument and picks a link by parsing the peer's name
        // as an index.
        val fleet = RemoteFleet({ peer, _ -> links[peer.name.toInt()] }, SchedulerClock(testScheduler),
            backgroundScope, { config }, line::assignment, changeover, SilentStats())
        // Line changes are pushed to the driven timers as `Assign` messages, which `firsts` reads
        // back.
        line.onLineChanged = fleet::sendAssignments
        // Both peers connect with the code "1". `runCurrent` lets the connections finish before
        // any test acts.
        links.indices.forEach { fleet.connect(PeerDescriptor(Uuid.random(), "$it", PeerDescriptor.Kind.unknown), "1") }
        runCurrent()
        return fleet
    }

    /**
     * Each link's latest assignment, reduced to the detail that opens its ends.
     */
    private fun firsts() = links.map { it.sent.filterIsInstance<Assign>().last().assignment.first }

    /**
     * Moves the lead's snapshot into shooting and then end-over, running after each step so the
     * fleet sees the end finish.
     */
    private fun TestScope.leadEnds() = listOf(Phase.shooting, Phase.endOver).forEach {
        links[0].snapshot.value = TimerSnapshot(it)
        runCurrent()
    }

    /**
     * Callbacks record into `received`: a sharing change becomes an (on, code) pair, and the other
     * two callbacks add their value as it is.
     */
    private fun TestScope.host(): HostCoordinator {
        val clock = SchedulerClock(testScheduler)
        session = TimerSession(StoredSettings.default, clock, port, port, port, backgroundScope)
        return HostCoordinator(session, listOf(port), clock, { "indoor" to "Indoor" }, backgroundScope,
            { on, code -> received += on to code }, { received += it }, { received += it }, SilentStats())
    }

    @Test
    fun actionsReachEveryDrivenTimerAtOneMomentAndStopStartsOver() = runTest {
        val fleet = fleet()
        fleet.perform(start)
        // Virtual time is 0, so wall time is 1,000 s. The action is expected 300 ms ahead, shifted
        // into each link's clock: 1,002.3 s for the +2 s link and 999.3 s for the −1 s link.
        val at = WallTime(1_000.0) + 300.milliseconds
        assertEquals(listOf(Act(start, at + 2.seconds), Act(start, at - 1.seconds)), links.map { it.sent.last() })
        // Owes one changeover, so the stop below is what brings the details back to ab then cd.
        line.changeOver()
        fleet.perform(stop)
        assertEquals(listOf(ab, cd), firsts())
    }

    @Test
    fun linesChangeOverAfterTheLeadsEndUnlessAGroupIsForced() = runTest {
        fleet()
        // The first message a link receives is the configuration; the initial assignments open
        // with ab and cd.
        assertEquals(listOf(ControlMessage.Configure(config), ab, cd), listOf(links[1].sent.first()) + firsts())
        leadEnds()
        // After the lead's end, the details swap.
        assertEquals(listOf(cd, ab), firsts())
        // With a group forced, the lead's end no longer swaps the details.
        line.group = ab
        leadEnds()
        assertEquals(listOf(ab, cd), firsts())
    }

    @Test
    fun sharingServesControllersWithAKeptCode() = runTest {
        val host = host()
        host.share(true)
        runCurrent()
        val code = host.pairingCode.value!!
        // The code is six digits long, the port listens with it, and the sharing callback reported
        // it as on.
        assertEquals(listOf(6, code, true to code), listOf(code.count(Char::isDigit), port.open, received.last()))
        // An action arriving over the port starts the local session, which goes into walk-up.
        port.onMessage(Act(start, WallTime(1_000.0)))
        port.onMessage(Assign(LineAssignment(1, 2, cd)))
        runCurrent()
        assertEquals(listOf(Phase.walkUp, LineAssignment(1, 2, cd)), listOf(session.snapshot.value.phase, received.last()))
        host.share(false)
        host.restore(true, "654321")
        runCurrent()
        // The pair before last is the "off" report for the old code, and restoring reopens the
        // port with the kept code.
        assertEquals(listOf(false to code, "654321"), listOf(received[received.size - 2], port.open))
        port.failure = SyncError.listenerFailed("port taken")
        host.share(true)
        runCurrent()
        // When the listener fails, sharing stays off, the failure is exposed, and no port is left
        // open.
        assertEquals(listOf(false, port.failure, null), listOf(host.sharing.value, host.sharingFailure.value, port.open))
    }

    @Test
    fun aLineAssignmentLastsWhileAControllerIsConnected() = runTest {
        host()
        port.remotes.value = listOf(PeerDescriptor(Uuid.random(), "controller", PeerDescriptor.Kind.unknown))
        runCurrent()
        session.assign(LineAssignment(1, 2, cd))
        // The last controller leaving is expected to clear the line assignment.
        port.remotes.value = emptyList()
        runCurrent()
        assertEquals(null, session.snapshot.value.line)
    }

    @Test
    fun drivenStateIsTheLeadsInLocalWallTime() = runTest {
        val host = host()
        // The lead's snapshot ends at 1,100 s on a clock 2 s ahead.
        host.driven = { TimerSnapshot(Phase.shooting, endsAt = WallTime(1_100.0)) to 2.seconds }
        host.republish()
        // Local time is the lead's minus the offset: 1,100 − 2 = 1,098 s. Only the published copy
        // gains the preset id and title.
        val local = TimerSnapshot(Phase.shooting, endsAt = WallTime(1_098.0))
        assertEquals(listOf(local, local.copy(presetId = "indoor", presetTitle = "Indoor")), listOf(host.state.value, port.published))
    }

    @Test
    fun aLostLeadGivesTheDisplayToTheNextConnectedTimerThenToTheLocalOne() = runTest {
        val fleet = fleet()
        val host = host()
        // The display follows whichever link `fleet.lead` is, and every snapshot from the fleet
        // republishes.
        host.driven = { fleet.lead?.let { lead -> lead.snapshot?.let { it to lead.clockOffset } } }
        fleet.onSnapshot = host::republish
        links[0].snapshot.value = TimerSnapshot(Phase.shooting)
        links[1].snapshot.value = TimerSnapshot(Phase.warning)
        runCurrent()
        val phases = mutableListOf(host.state.value.phase)
        links.forEach {
            it.connected.value = false
            runCurrent()
            phases += host.state.value.phase
        }
        // Losing link 0 hands the display to link 1's warning, and losing link 1 too leaves the
        // local session's ready.
        assertEquals(listOf(Phase.shooting, Phase.warning, Phase.ready), phases)
    }
}
