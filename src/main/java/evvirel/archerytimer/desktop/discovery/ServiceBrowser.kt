package evvirel.archerytimer.desktop.discovery

/**
 * Przeglądacz usług mDNS, z implementacją natywną (Windows DNS-SD) i jmDNS.
 *
 * [start] zgłasza znalezione i utracone nazwy usług; adresy usługi rozwiązuje
 * osobno [resolve].
 */
interface ServiceBrowser {
    val label: String

    fun start(found: (name: String) -> Unit, lost: (name: String) -> Unit, resolved: (ResolvedService) -> Unit)

    /**
     * Suspends until it returns the TXT records, addresses and port for one name.
     */
    suspend fun resolve(name: String): ResolvedService?

    fun stop()
}
