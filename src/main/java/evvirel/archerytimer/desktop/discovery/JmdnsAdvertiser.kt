/*
 * Registers this host's service with the shared jmDNS instance. It builds the TXT attributes
 * through ServiceRecord.registration and turns a registration IOException into a SyncError. Both
 * publish and update unregister the current registration before registering a fresh one, so each
 * change replaces the record. The fields current, requestedName and port carry state between
 * calls: update reuses the name and port of the last successful register, and withdraw forgets the
 * name. All work runs on Dispatchers.IO.
 */
package evvirel.archerytimer.desktop.discovery

import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.net.ServiceAdvertiser
import evvirel.archerytimer.net.ServiceRecord
import java.io.IOException
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * jmDNS advertiser: the desktop host's `_archerytimer._tcp.` registration, carrying the
 * app's TXT attributes. Publishing again replaces the previous registration.
 */
class JmdnsAdvertiser(private val stack: JmdnsStack) : ServiceAdvertiser {

    /**
     * Set only after registerService returns, so a failed register leaves it null and the next
     * withdrawNow has nothing to unregister.
     */
    private var current: ServiceInfo? = null
    private var requestedName: String? = null
    private var port = 0

    /**
     * The old record is removed before the new one goes up, so a changed name or port takes
     * effect; a refusal from register propagates to the caller.
     */
    override suspend fun publish(name: String, port: Int, txt: Map<String, String>) {
        withContext(Dispatchers.IO) {
            withdrawNow()
            register(name, port, txt)
        }
    }

    override suspend fun update(txt: Map<String, String>) {
        withContext(Dispatchers.IO) {
            // Does nothing until a publish has succeeded, because the name is only recorded after
            // a successful register, nor after a withdraw, which forgets it.
            val name = requestedName ?: return@withContext
            withdrawNow()
            register(name, port, txt)
        }
    }

    override suspend fun withdraw() {
        withContext(Dispatchers.IO) {
            withdrawNow()
            requestedName = null
        }
    }

    private fun register(name: String, port: Int, txt: Map<String, String>) {
        val record = ServiceRecord.registration(name, port, txt, "Archery Timer")
        // Copied into a LinkedHashMap so the TXT properties keep the order the record's attributes
        // give.
        val properties = LinkedHashMap<String, String>()
        for ((key, value) in record.attributes) properties[key] = value
        // The two zeros are the DNS-SD weight and priority.
        val info = ServiceInfo.create(
            JMDNS_SERVICE_TYPE,
            record.instanceName,
            port,
            0,
            0,
            properties,
        )
        try {
            stack.get().registerService(info)
        } catch (e: IOException) {
            throw refusal("jmDNS registerService: ${e.message ?: e.javaClass.simpleName}")
        }
        // Recorded only after success, so update keeps using the last name and port that actually
        // registered.
        current = info
        requestedName = name
        this.port = port
        Log.i("jmdns", "registered \"${info.name}\" on port $port, txt ${record.attributes}")
    }

    private fun withdrawNow() {
        val info = current ?: return
        // Cleared before unregistering, so a failing unregister is only logged and never retried.
        current = null
        runCatching { stack.get().unregisterService(info) }
            .onFailure { Log.w("jmdns", "unregister", it) }
    }

    /**
     * With no usable interface the refusal is reported as network unavailable; otherwise it counts
     * as a listener failure.
     */
    private fun refusal(reason: String): SyncError = if (MdnsDiscovery.anyUsableInterface()) {
        SyncError.listenerFailed(reason)
    } else {
        SyncError.networkUnavailable(reason)
    }
}
