package evvirel.archerytimer.desktop.discovery

import java.net.InetAddress

/** Rozwiązana usługa: nazwa, rekordy TXT, adresy i port. */
data class ResolvedService(
    val name: String,
    val txt: Map<String, ByteArray?>,
    val addresses: List<InetAddress>,
    val port: Int,
)
