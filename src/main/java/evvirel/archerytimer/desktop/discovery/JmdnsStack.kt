package evvirel.archerytimer.desktop.discovery

import java.net.InetAddress
import javax.jmdns.JmDNS

/** DNS-SD service type shared by the jmDNS advertiser and browser. */
internal const val JMDNS_SERVICE_TYPE = "_archerytimer._tcp.local."

/**
 * The one jmDNS instance the browser and the advertiser share, created on first use and
 * announcing [name]. The `net.mdns.interface` property binds it to that address (127.0.0.1 keeps
 * every packet on this machine); without it jmDNS picks an interface itself.
 */
class JmdnsStack(private val name: String) {
    private var jmdns: JmDNS? = null

    @Synchronized
    fun get(): JmDNS = jmdns ?: JmDNS.create(System.getProperty("net.mdns.interface")?.let(InetAddress::getByName), name)
        .also { jmdns = it }

    /** Closes the instance if one was created; a later [get] creates a new one. */
    @Synchronized
    fun close() {
        jmdns?.close()
        jmdns = null
    }
}
