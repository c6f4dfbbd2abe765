/*
 * Watches the shared jmDNS instance for the app's service type and forwards add, remove and
 * resolve events to the callbacks passed to start. Resolved records pass through read first. Each
 * start first calls stop, so the fields hold only the newest listener and the instance it was
 * added to. The resolve method asks jmDNS for one named instance on Dispatchers.IO and returns
 * null when nothing with a port comes back.
 */
package evvirel.archerytimer.desktop.discovery

import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * jmDNS browser: `_archerytimer._tcp.`, one [ServiceListener] alive at a time.
 */
class JmdnsBrowser(private val stack: JmdnsStack) : ServiceBrowser {

    override val label: String = "jmDNS"

    /**
     * Set together in start and cleared together in stop; jmdns remembers which instance the
     * listener must be removed from.
     */
    private var listener: ServiceListener? = null
    private var jmdns: JmDNS? = null

    override fun start(
        found: (String) -> Unit,
        lost: (String) -> Unit,
        resolved: (ResolvedService) -> Unit,
    ) {
        stop()
        val instance = stack.get()
        val serviceListener = object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) = found(event.name)
            override fun serviceRemoved(event: ServiceEvent) = lost(event.name)
            override fun serviceResolved(event: ServiceEvent) {
                // Events whose info is null or carries no port are dropped instead of reaching the
                // callback.
                event.info?.let(::read)?.let(resolved)
            }
        }
        instance.addServiceListener(JMDNS_SERVICE_TYPE, serviceListener)
        listener = serviceListener
        jmdns = instance
    }

    override fun stop() {
        val current = listener ?: return
        // Removal failures are ignored; the fields are cleared anyway so a later start begins
        // fresh.
        runCatching { jmdns?.removeServiceListener(JMDNS_SERVICE_TYPE, current) }
        listener = null
        jmdns = null
    }

    override suspend fun resolve(name: String): ResolvedService? =
        withContext(Dispatchers.IO) {
            stack.get().getServiceInfo(JMDNS_SERVICE_TYPE, name, RESOLVE_TIMEOUT_MS)
                ?.let(::read)
        }

    companion object {
        /**
         * Timeout in milliseconds handed to getServiceInfo, bounding how long one resolve waits.
         */
        private const val RESOLVE_TIMEOUT_MS = 3_000L

        /** Maps a resolved jmDNS record to a [ResolvedService]; null when it carries no port. */
        fun read(info: ServiceInfo): ResolvedService? {
            if (info.port <= 0) return null
            // TXT values stay raw, possibly null, bytes in the order propertyNames yields them.
            val attributes = LinkedHashMap<String, ByteArray?>()
            for (key in info.propertyNames.asSequence()) {
                attributes[key] = info.getPropertyBytes(key)
            }
            return ResolvedService(
                name = info.name,
                txt = attributes,
                addresses = info.inet4Addresses.toList() + info.inet6Addresses.toList(),
                port = info.port,
            )
        }
    }
}
