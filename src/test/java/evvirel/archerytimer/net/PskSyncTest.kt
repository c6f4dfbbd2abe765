/*
 * Runs a PskHost and a PskTransport against each other over loopback. The host opens with a code,
 * advertises its id and kind, and publishes snapshots. The transport finds the listening port
 * through the resolver, connects with its code, estimates the host's clock offset, mirrors
 * snapshots and sends control messages back. The second test covers a wrong code and a peer with
 * no endpoint. Both tests share one scope on Dispatchers.Default, cancelled after each test.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PskSyncTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The host's wall clock runs a minute ahead of this one. */
    private val clock = object : ClockPort {
        override val now: ComparableTimeMark get() = TimeSource.Monotonic.markNow()
        // sleep returns at once, so nothing here waits on this clock.
        override suspend fun sleep(until: ComparableTimeMark) = Unit
        override fun wallNow() = WallTime(System.currentTimeMillis() / 1_000.0 + 60)
    }
    /**
     * Each TXT map the host publishes is recorded, while update and withdraw are ignored.
     */
    private val published = mutableListOf<Map<String, String>>()
    private val advertiser = object : ServiceAdvertiser {
        override suspend fun publish(name: String, port: Int, txt: Map<String, String>) { published += txt }
        override suspend fun update(txt: Map<String, String>) = Unit
        override suspend fun withdraw() = Unit
    }
    private val id = Uuid.random()
    private val host = PskHost(HostIdentity(id, "Range 1", "windows"), advertiser, scope, clock)
    private val peer = PeerDescriptor(id, "Range 1", PeerDescriptor.Kind.windows)
    private val resolver = object : EndpointResolver {
        // The endpoint is the host's listening port on loopback, or null while the host has none.
        override suspend fun endpoint(peer: PeerDescriptor) = host.listeningPort.value?.let { Endpoint("127.0.0.1", it) }
    }

    @AfterEach
    fun tearDown() = runBlocking {
        // The host is closed here even when the test has already closed it, and the scope is
        // cancelled after that.
        host.close()
        scope.cancel()
    }

    @Test
    fun `a controller with the code follows the timer and drives it`() = runBlocking {
        val received = CompletableDeferred<ControlMessage>()
        host.onMessage = { received.complete(it) }
        host.open("4711")
        // Opening publishes exactly one advertisement. Its TXT holds the id and kind but not the
        // code.
        assertEquals(mapOf("id" to id.toString(), "kind" to "windows"), published.single())
        val snapshot = TimerSnapshot(phase = Phase.shooting, end = 3, remainingMillis = 90_000)
        host.publish(snapshot)

        val transport = PskTransport(resolver, { "4711" }, scope)
        transport.connect(peer)
        assertTrue(transport.connected.value)
        // The estimated offset must match the host clock's lead of 60 s to within 1 s.
        assertEquals(60.0, transport.clockOffset.inWholeMilliseconds / 1_000.0, 1.0)
        withTimeout(5.seconds) {
            // The snapshot flow starts as null, and its first real value must equal the published
            // one. The host must also list this controller among its remotes.
            assertEquals(snapshot, transport.snapshot.first { it != null })
            host.remotes.first { it.size == 1 }
        }
        val act = ControlMessage.Act(TimerAction.pause, WallTime(12.5))
        transport.send(act)
        // The action reaches the host's onMessage exactly as sent.
        assertEquals(act, withTimeout(5.seconds) { received.await() })

        host.close()
        val lost = withTimeout(5.seconds) { transport.failureFlow.first { it != null } }
        // Closing the host is reported to the transport as connectionLost, and the transport is no
        // longer connected.
        assertEquals(SyncError.Kind.connectionLost, lost!!.kind)
        assertFalse(transport.connected.value)
    }

    @Test
    fun `a wrong code is refused and an unknown address is unreachable`() = runBlocking {
        host.open("4711")
        val wrong = PskTransport(resolver, { "1234" }, scope)
        wrong.connect(peer)
        // The failure is already set when connect returns, and it marks the code as refused.
        assertTrue(wrong.failureFlow.value!!.isRefusedCode())
        assertFalse(wrong.connected.value)

        val nowhere = object : EndpointResolver {
            override suspend fun endpoint(peer: PeerDescriptor): Endpoint? = null
        }
        // A resolver that gives null, combined with a fresh LearnedEndpoints, leaves no endpoint,
        // which is reported as unreachable.
        val lost = PskTransport(CompositeEndpointResolver(nowhere, LearnedEndpoints()), { "4711" }, scope)
        lost.connect(peer)
        assertEquals(SyncError.Kind.unreachable, lost.failureFlow.value!!.kind)
    }
}
