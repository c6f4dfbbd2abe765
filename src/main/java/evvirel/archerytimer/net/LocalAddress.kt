package evvirel.archerytimer.net

import java.net.Inet4Address
import java.net.NetworkInterface

/** This machine's address on the local network, as put in pairing links. */
object LocalAddress {
    /**
     * The `net.mdns.interface` system property when set; else the first IPv4 address of an up,
     * non-loopback interface, site-local ones first; else `127.0.0.1`.
     */
    fun current(): String {
        System.getProperty("net.mdns.interface")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val addresses = runCatching {
            NetworkInterface.networkInterfaces()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses() }
                .toList()
                .filterIsInstance<Inet4Address>()
                .filterNot { it.isLoopbackAddress }
        }.getOrDefault(emptyList())
        val best = addresses.firstOrNull { it.isSiteLocalAddress } ?: addresses.firstOrNull()
        return best?.hostAddress ?: "127.0.0.1"
    }
}
