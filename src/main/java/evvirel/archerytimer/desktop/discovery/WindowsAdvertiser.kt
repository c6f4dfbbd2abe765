package evvirel.archerytimer.desktop.discovery

import evvirel.archerytimer.desktop.platform.DeviceIdentity
import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.net.ServiceAdvertiser
import evvirel.archerytimer.net.ServiceRecord
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.WString
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Advertises this node through the Windows DNS-SD API (`DnsServiceRegister`), publishing the
 * `<name>._archerytimer._tcp.local` record with the TXT attribute set built by
 * [ServiceRecord.registration].
 */
class WindowsAdvertiser : ServiceAdvertiser {

    private var current: Registered? = null

    /** Everything needed to deregister the current instance: the request, the handle, the keep-alives. */
    private class Registered(
        val requestedName: String,
        val port: Int,
        val request: WindowsDnsApi.RegisterRequest,
        val instance: Pointer,
        /** Objects the native side references while the registration is alive. */
        val keepAlive: List<Any>,
    )

    /**
     * Any existing registration is withdrawn first, so at most one instance is ever advertised and
     * `current` always describes it.
     */
    override suspend fun publish(name: String, port: Int, txt: Map<String, String>) = withContext(Dispatchers.IO) {
        withdrawNow()
        register(name, port, txt)
    }

    override suspend fun update(txt: Map<String, String>) = withContext(Dispatchers.IO) {
        // Calling update before publish does nothing, since there is no name or port to
        // re-register with.
        val previous = current ?: return@withContext
        withdrawNow()
        register(previous.requestedName, previous.port, txt)
    }

    override suspend fun withdraw() = withContext(Dispatchers.IO) { withdrawNow() }

    // ------------------------------------------------------------------

    private suspend fun register(name: String, port: Int, txt: Map<String, String>) {
        val api = WindowsDnsApi.api
        val record = ServiceRecord.registration(
            publishableName(name),
            port,
            txt,
            PeerDescriptor.Kind.windows.displayName,
        )
        val instanceName = "${record.instanceName}.$WINDOWS_SERVICE_TYPE"
        val host = DeviceIdentity.windowsMdnsHostName()
        // Keys and values are paired by index, so both arrays keep the order of
        // `record.attributes`, and `keys.size` is the pair count passed below.
        val keys = record.attributes.map { it.first }.toTypedArray()
        val values = record.attributes.map { it.second }.toTypedArray()
        val keyArray = StringArray(keys, true)
        val valueArray = StringArray(values, true)

        val instance = api.DnsServiceConstructInstance(
            WString(instanceName),
            WString(host),
            null,
            null,
            port.toShort(),
            0,
            0,
            keys.size,
            keyArray,
            valueArray,
        ) ?: throw refusal("DnsServiceConstructInstance returned nothing")

        val outcome = CompletableDeferred<Pair<Int, Pointer?>>()
        val callback = object : WindowsDnsApi.InstanceCallback {
            override fun invoke(status: Int, context: Pointer?, instance: Pointer?) {
                if (!outcome.complete(status to instance)) {
                    // The result arrived after registration already gave up waiting; release it
                    // here, since nobody else will.
                    instance?.let { runCatching { api.DnsServiceFreeInstance(it) } }
                }
            }
        }
        val request = WindowsDnsApi.RegisterRequest().apply {
            pServiceInstance = instance
            pRegisterCompletionCallback = callback
        }
        val cancel = WindowsDnsApi.cancelHandle()
        // Registration completes some time after the call returns, so everything the native code
        // touches has to stay reachable until the callback fires.
        val keepAlive = listOf<Any>(request, callback, cancel, keyArray, valueArray)

        // Added to `inFlight` before the native call, so the callback can never fire after these
        // objects became unreachable.
        inFlight.add(keepAlive)
        val status = api.DnsServiceRegister(request, cancel)
        if (status != WindowsDnsApi.DNS_REQUEST_PENDING) {
            inFlight.remove(keepAlive)
            api.DnsServiceFreeInstance(instance)
            throw refusal("DnsServiceRegister status $status")
        }

        val result = withTimeoutOrNull(REGISTRATION_TIMEOUT) { outcome.await() }
        if (result == null) {
            // Cancelled so that a late completion handler fails to complete it and releases
            // whatever instance it is handed.
            outcome.cancel()
            runCatching { api.DnsServiceRegisterCancel(cancel) }
            throw refusal("DnsServiceRegister did not answer within ${REGISTRATION_TIMEOUT.inWholeSeconds} s")
        }
        // The constructed instance is no longer needed once the registration has answered.
        api.DnsServiceFreeInstance(instance)

        val (resultStatus, resultInstance) = result
        // A success without an instance is treated as a failure too.
        if (resultStatus != WindowsDnsApi.ERROR_SUCCESS || resultInstance == null) {
            inFlight.remove(keepAlive)
            resultInstance?.let { runCatching { api.DnsServiceFreeInstance(it) } }
            throw refusal("DnsServiceRegister completed with status $resultStatus")
        }

        val published = with(WindowsDnsApi) { WindowsDnsApi.ServiceInstance(resultInstance).pszInstanceName.wideString() }
        // The daemon may publish under a different name when the requested one is in use; DNS
        // names compare case-insensitively, so only a real rename is logged.
        if (published != null && !published.equals(instanceName, ignoreCase = true)) {
            Log.i(TAG, "published as \"$published\": \"$instanceName\" is taken on this network")
        }
        Log.i(TAG, "registered \"$instanceName\" on port $port, host $host, " +
            "txt ${record.attributes}")
        // The raw user name is stored, not the published form, so update passes it through
        // publishableName exactly once again.
        current = Registered(name, port, request, resultInstance, keepAlive)
    }

    private suspend fun withdrawNow() {
        val previous = current ?: return
        // Cleared before any native call, so a failed withdrawal is never retried against the same
        // handle.
        current = null
        val api = WindowsDnsApi.api
        val completed = CompletableDeferred<Unit>()
        val callback = object : WindowsDnsApi.InstanceCallback {
            override fun invoke(status: Int, context: Pointer?, instance: Pointer?) {
                if (status != WindowsDnsApi.ERROR_SUCCESS) Log.w(TAG, "deregistration completed with status $status")
                instance?.let { runCatching { api.DnsServiceFreeInstance(it) } }
                completed.complete(Unit)
            }
        }
        // The same request struct is reused for deregistration, now pointing at the instance the
        // daemon returned and at a fresh callback.
        previous.request.pServiceInstance = previous.instance
        previous.request.pRegisterCompletionCallback = callback
        // The new keep-alive list is added before the registration's list is removed, so nothing
        // the daemon may still reference becomes unreachable in between.
        val keepAlive = previous.keepAlive + callback
        inFlight.add(keepAlive)
        // DNS_REQUEST_PENDING is the success contract, not an error.
        val status = runCatching { api.DnsServiceDeRegister(previous.request, null) }.getOrDefault(-1)
        inFlight.remove(previous.keepAlive)
        if (status != WindowsDnsApi.DNS_REQUEST_PENDING) {
            Log.w(TAG, "DnsServiceDeRegister status $status")
            inFlight.remove(keepAlive)
            runCatching { api.DnsServiceFreeInstance(previous.instance) }
            return
        }
        // Carry on rather than block the caller on a daemon that stopped answering.
        val done = withTimeoutOrNull(DEREGISTRATION_TIMEOUT) { completed.await() }
        if (done == null) {
            Log.w(TAG, "deregistration did not answer; carrying on")
            return  // keep-alives stay in flight; the daemon may still call us
        }
        inFlight.remove(keepAlive)
        runCatching { api.DnsServiceFreeInstance(previous.instance) }
    }

    private fun refusal(reason: String): SyncError =
        // Without a usable interface the network is missing, rather than the listener broken.
        if (MdnsDiscovery.anyUsableInterface()) SyncError.listenerFailed(reason)
        else SyncError.networkUnavailable(reason)

    companion object {

        private const val TAG = "dnssd"

        /** How long registration waits for the daemon's answer. */
        private val REGISTRATION_TIMEOUT = 10.seconds

        /** How long withdrawal waits for the daemon before carrying on. */
        private val DEREGISTRATION_TIMEOUT = 3.seconds

        /**
         * Replaces dots and backslashes in a user-chosen clock name with look-alike characters,
         * so they are not read as DNS label separators or escapes.
         */
        fun publishableName(name: String): String =
            name.replace('.', '\u2024').replace('\\', '\u2216')
    }
}
