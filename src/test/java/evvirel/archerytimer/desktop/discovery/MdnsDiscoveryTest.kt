/*
 * Drives MdnsDiscovery through a scripted ServiceBrowser whose found, lost and resolved callbacks
 * the test calls by hand. Discovery resolves found names through the browser on background
 * coroutines, drops its own device by id, and publishes the rest as peers with endpoints. A last
 * test uses a real JmDNS stack to check that an attribute update does not bring back a withdrawn
 * advertisement.
 */
package evvirel.archerytimer.desktop.discovery

import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.uuidString
import evvirel.archerytimer.net.Endpoint
import evvirel.archerytimer.net.ServiceRecord
import java.net.InetAddress
import javax.jmdns.impl.JmDNSImpl
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MdnsDiscoveryTest {
    private val own = Uuid.random()

    /** Reports what the test tells it and resolves names from [records]. */
    private class ScriptedBrowser(private val startFailure: Exception? = null) : ServiceBrowser {
        override val label = "scripted"
        val records = mutableMapOf<String, ResolvedService>()
        // These are set only by start, so they must not be called before discovery.start().
        lateinit var found: (String) -> Unit
        lateinit var lost: (String) -> Unit
        lateinit var resolved: (ResolvedService) -> Unit

        override fun start(found: (String) -> Unit, lost: (String) -> Unit, resolved: (ResolvedService) -> Unit) {
            // A configured failure is thrown before any callback is stored.
            startFailure?.let { throw it }
            this.found = found
            this.lost = lost
            this.resolved = resolved
        }

        // Names not in records resolve to null.
        override suspend fun resolve(name: String) = records[name]

        override fun stop() {}
    }

    /**
     * The full service name starts with the instance name. The TXT holds the id and the "windows"
     * kind as bytes, and the port is 4242.
     */
    private fun record(name: String, id: Uuid, host: String) = ResolvedService(
        name = "$name._archerytimer._tcp.local.",
        txt = mapOf(ServiceRecord.TXT_ID to uuidString(id).encodeToByteArray(), ServiceRecord.TXT_KIND to "windows".encodeToByteArray()),
        addresses = listOf(InetAddress.getByName(host)),
        port = 4242,
    )

    @Test
    fun `found and resolved services are published without this device, a lost one leaves`() = runTest {
        val browser = ScriptedBrowser()
        val discovery = MdnsDiscovery(browser, own, backgroundScope, hasNetwork = { true })
        val range1 = record("Range 1", Uuid.random(), "10.0.0.7")
        val mine = record("Mine", own, "10.0.0.8")
        browser.records[range1.name] = range1
        browser.records[mine.name] = mine
        discovery.start()

        browser.found(range1.name)
        browser.found(mine.name)
        // This record arrives already resolved, without a found call. runCurrent then lets the
        // background resolves finish.
        browser.resolved(record("Range 2", Uuid.random(), "10.0.0.9"))
        runCurrent()

        val peers = discovery.peers.value
        // "Mine" carries this device's id and is left out, and each name is cut back to its
        // instance part.
        assertEquals(listOf("Range 1", "Range 2"), peers.map { it.name })
        assertEquals(PeerDescriptor.Kind.windows, peers[0].kind)
        // The endpoint is built from the record's address and port.
        assertEquals(Endpoint("10.0.0.7", 4242), discovery.endpoint(peers[0]))

        browser.lost(range1.name)
        runCurrent()
        assertEquals(listOf("Range 2"), discovery.peers.value.map { it.name })
        // The descriptor kept from before no longer has an endpoint once its service is lost.
        assertNull(discovery.endpoint(peers[0]))
    }

    @Test
    fun `a browser that will not start sets the failure`() = runTest {
        val discovery = MdnsDiscovery(ScriptedBrowser(IllegalStateException("no socket")), own, backgroundScope, hasNetwork = { true })
        discovery.start()
        // An exception from start becomes a listenerFailed failure, and browsing stays off.
        assertEquals(SyncError.Kind.listenerFailed, discovery.failure.value?.kind)
        assertFalse(discovery.isBrowsing.value)
    }

    @Test
    fun `a withdrawn advertisement stays withdrawn when its attributes change`() = runTest {
        val stack = JmdnsStack("test")
        val advertiser = JmdnsAdvertiser(stack)
        try {
            advertiser.publish("Range 1", 4242, mapOf(ServiceRecord.TXT_KIND to "linux"))
            advertiser.withdraw()
            advertiser.update(mapOf(ServiceRecord.TXT_KIND to "macos"))
            // The JmDNS service table is empty, so update did not publish again after withdraw.
            // The finally block releases the stack even when the assertion fails.
            assertTrue((stack.get() as JmDNSImpl).services.isEmpty())
        } finally {
            stack.close()
        }
    }
}
