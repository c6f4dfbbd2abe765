package evvirel.archerytimer.desktop.discovery

import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.domain.ports.SyncError
import com.sun.jna.Memory
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Browses for `_archerytimer._tcp.local` services with the Windows DNS-SD API:
 * [WindowsDnsApi.DnsApi.DnsServiceBrowse] reports instances through [WindowsDnsApi.BrowseCallback], and
 * [WindowsDnsApi.DnsApi.DnsServiceResolve] resolves an instance name on demand.
 */
internal class WindowsBrowser : ServiceBrowser {

    /** A running browse query and the native resources it must keep alive. */
    private class Browse(
        val request: WindowsDnsApi.BrowseRequest,
        val name: Memory,
        val cancel: Memory,
        /** Held so the GC cannot collect the JNA callback Windows calls back on its query thread. */
        val callback: WindowsDnsApi.BrowseCallback,
    )

    override val label = "Windows DNS-SD"

    private var browse: Browse? = null

    override fun start(
        found: (String) -> Unit,
        lost: (String) -> Unit,
        resolved: (ResolvedService) -> Unit,
    ) {
        // Cancel any running query before starting a new one.
        stop()
        val api = WindowsDnsApi.api
        // Called by Windows with each batch of browse results; PTR records report found or lost instances.
        val callback = WindowsDnsApi.BrowseCallback { status, _, records ->
            try {
                when (status) {
                    0 -> {
                        // _archerytimer._tcp.local PTR → the instance name being advertised.
                        var record = records
                        while (record != null) {
                            val head = WindowsDnsApi.RecordHead(record)
                            // 12 = DNS_TYPE_PTR
                            if (head.wType.toInt() == 12) {
                                val instanceName = with(WindowsDnsApi) { head.pDataFirst.wideString() }
                                if (!instanceName.isNullOrEmpty()) {
                                    // TTL 0 means the instance went away.
                                    if (head.dwTtl > 0) found(instanceName) else lost(instanceName)
                                }
                            }
                            // Records form a linked list that ends at null; non-PTR records are
                            // skipped.
                            record = head.pNext
                        }
                    }
                    // 1223 = ERROR_CANCELLED: the normal end of a cancelled browse, not a failure.
                    1223 -> Unit
                    else -> Log.w(TAG, "browse callback status $status")
                }
            } catch (t: Throwable) {
                // Caught so no exception propagates back into the native thread that called the
                // callback.
                Log.e(TAG, "browse callback", t)
            } finally {
                // 1 = DnsFreeRecordList
                if (records != null) runCatching { api.DnsFree(records, 1) }
            }
        }
        val domain = WindowsDnsApi.wide("_archerytimer._tcp.local")
        val request = WindowsDnsApi.BrowseRequest()
        request.QueryName = domain
        request.pBrowseCallback = callback

        val cancel = WindowsDnsApi.cancelHandle()
        val status = api.DnsServiceBrowse(request, cancel)
        // 9506 = DNS_REQUEST_PENDING
        if (status != 9506) {
            // The query never started, so browse stays unset and a later stop has nothing to
            // cancel.
            throw SyncError.listenerFailed("DnsServiceBrowse status $status")
        }
        // Keeps the request, the query name memory and the callback reachable for as long as the
        // browse runs.
        val running = Browse(request, domain, cancel, callback)
        inFlight.add(running)
        browse = running
        Log.i(TAG, "browsing _archerytimer._tcp.local")
    }

    override fun stop() {
        // Clearing the field first makes a repeated stop return early rather than cancel the same
        // handle twice.
        val current = browse ?: return
        browse = null
        // A thrown cancel call maps to -1, so it is logged like any other non-zero status instead
        // of escaping stop.
        val status = runCatching { WindowsDnsApi.api.DnsServiceBrowseCancel(current.cancel) }.getOrDefault(-1)
        if (status != 0) {
            Log.w(TAG, "DnsServiceBrowseCancel status $status")
        }
    }

    override suspend fun resolve(name: String): ResolvedService? = suspendCancellableCoroutine { cont ->
        val api = WindowsDnsApi.api
        val query = WindowsDnsApi.wide(name)
        val cancel = WindowsDnsApi.cancelHandle()
        // Declared before the callback, which removes it from [inFlight] when done; assigned once the
        // request exists.
        lateinit var holder: List<Any>

        // Runs once on a Windows thread; every field is copied out of `instance` before it is freed.
        val callback = WindowsDnsApi.InstanceCallback { status, _, instance ->
            try {
                val resolvedService = if (status == 0 && instance != null) {
                    val inst = WindowsDnsApi.ServiceInstance(instance)
                    ResolvedService(
                        name = name,
                        txt = with(WindowsDnsApi) { inst.properties() },
                        addresses = with(WindowsDnsApi) { inst.addresses() },
                        port = inst.wPort.toInt() and 0xFFFF,
                    )
                } else {
                    // 1223 = ERROR_CANCELLED: the normal, quiet end of a cancelled resolve.
                    if (status != 1223) Log.w(TAG, "resolve \"$name\": status $status")
                    null
                }
                // The guard keeps a cancelled or already finished continuation from being resumed
                // a second time.
                if (cont.isActive) cont.resume(resolvedService)
            } catch (t: Throwable) {
                Log.e(TAG, "resolve callback", t)
                if (cont.isActive) cont.resume(null)
            } finally {
                // Free the instance either way.
                if (instance != null) runCatching { api.DnsServiceFreeInstance(instance) }
                // The resolve is finished; its resources no longer need to stay reachable.
                inFlight.remove(holder)
            }
        }
        val request = WindowsDnsApi.ResolveRequest()
        request.QueryName = query
        request.pResolveCompletionCallback = callback
        // So the GC cannot collect them while the resolve query runs on a Windows thread.
        holder = listOf(request, query, cancel, callback)
        // Registered before DnsServiceResolve, because the completion callback may run on another
        // thread before that call returns.
        inFlight.add(holder)

        val status = api.DnsServiceResolve(request, cancel)
        // 9506 = DNS_REQUEST_PENDING
        if (status != 9506) {
            // No completion callback runs for a request that did not start, so release the holder here.
            inFlight.remove(holder)
            Log.w(TAG, "DnsServiceResolve \"$name\": status $status")
            if (cont.isActive) cont.resume(null)
        } else {
            // Only a pending request has a query to cancel; its callback then reports 1223, which
            // frees the holder quietly.
            cont.invokeOnCancellation { runCatching { api.DnsServiceResolveCancel(cancel) } }
        }
    }

    private companion object {
        const val TAG = "dnssd"
    }
}
