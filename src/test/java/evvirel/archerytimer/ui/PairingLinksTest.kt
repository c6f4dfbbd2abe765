/*
 * Checks PairingLinks in two parts. Opening link text parses a PairingLink, remembers its code in
 * the SettingsStore, reports the link to the learn callback and adds its peer after the nearby
 * ones; a link naming this device, or one that fails to parse, is rejected. hostLink combines the
 * sharing, code, port, address and name flows into link text, which is empty whenever a part is
 * missing. UnconfinedTestDispatcher runs the collecting coroutines at once, so each state value is
 * current when read.
 */
package evvirel.archerytimer.ui

import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PairingLinksTest {
    private val own = Uuid.random()
    private val other = PairingLink(Uuid.random(), "Range 2", PeerDescriptor.Kind.windows, "4821", "192.168.1.20", 50123)
    private val nearby = PeerDescriptor(Uuid.random(), "Range 1", PeerDescriptor.Kind.unknown)

    /**
     * An in-memory repository and a fixed clock back the store, and JUnit's default lifecycle
     * gives each test a fresh one.
     */
    private val settings = SettingsStore(object : SettingsRepository {
        var stored = StoredSettings.default
        override fun load() = stored
        override fun save(settings: StoredSettings) { stored = settings }
    }, object : ClockPort {
        override val now: ComparableTimeMark get() = TimeSource.Monotonic.markNow()
        override suspend fun sleep(until: ComparableTimeMark) = Unit
        override fun wallNow() = WallTime(0.0)
    })

    @Test
    fun openedLinkIsLearnedAndOffered() = runTest(UnconfinedTestDispatcher()) {
        val learned = mutableListOf<PairingLink>()
        val ownPeer = PeerDescriptor(own, "Me", PeerDescriptor.Kind.unknown)
        // The nearby list also holds this device's own descriptor, which must not appear among the
        // peers.
        val links = PairingLinks(own, settings, MutableStateFlow(listOf(nearby, ownPeer)), { learned += it }, backgroundScope)

        // Leading spaces and a trailing newline around the link are ignored.
        val opened = links.open("  " + other.toText() + "\n")

        assertEquals(OpenedLink.Host(other.peer, "4821", other), opened)
        assertEquals(opened, links.opened.value)
        assertEquals(listOf(other), learned)
        // Nearby peers come first, then the link's peer, and the own descriptor is filtered out.
        assertEquals(listOf(nearby, other.peer), links.peers.value)
        // The link's code is stored against its device id.
        assertEquals("4821", settings.knownCode(other.deviceId))
        // Marking the result handled clears it.
        links.handled(opened)
        assertEquals(null, links.opened.value)
    }

    @Test
    fun ownOrMalformedLinkIsInvalid() = runTest(UnconfinedTestDispatcher()) {
        val learned = mutableListOf<PairingLink>()
        val links = PairingLinks(own, settings, MutableStateFlow(emptyList()), { learned += it }, backgroundScope)

        // A link carrying this device's own id is refused in the same way as a malformed one.
        assertEquals(OpenedLink.invalid, links.open(other.copy(deviceId = own).toText()))
        assertEquals(OpenedLink.invalid, links.open("archerytimer://pair?id=nonsense"))
        // The invalid result is kept in opened, and nothing is learned or added to the peers.
        assertEquals(OpenedLink.invalid, links.opened.value)
        assertEquals(emptyList<PairingLink>(), learned)
        assertEquals(emptyList<PeerDescriptor>(), links.peers.value)
    }

    @Test
    fun hostLinkNeedsSharingCodePortAndAddress() = runTest(UnconfinedTestDispatcher()) {
        val shares = MutableStateFlow(false)
        val code = MutableStateFlow<String?>("4821")
        val port = MutableStateFlow<Int?>(null)
        val link = PairingLinks.hostLink(
            other.deviceId, other.kind, shares, code, port, flowOf("192.168.1.20"), flowOf("Range 2"), backgroundScope,
        )

        shares.value = true
        // Sharing is on and a code is set, but without a port the link stays empty.
        assertEquals("", link.value)
        port.value = 50123
        // With every part present, the text equals the one built from the same values.
        assertEquals(other.toText(), link.value)
        code.value = null
        // Losing the code empties the link again.
        assertEquals("", link.value)
    }
}
