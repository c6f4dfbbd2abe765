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
                    WindowsDnsApi.ERROR_SUCCESS -> {
                        // _archerytimer._tcp.local PTR → the instance name being advertised.
                        var record = records
                        while (record != null) {
                            val head = WindowsDnsApi.RecordHead(record)
                            if (head.wType == WindowsDnsApi.DNS_TYPE_PTR) {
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
                    // The normal end of a cancelled browse, not a failure.
                    WindowsDnsApi.ERROR_CANCELLED -> Unit
                    else -> Log.w(TAG, "browse callback status $status")
                }
            } catch (t: Throwable) {
                // Caught so no exception propagates back into the native thread that called the
                // callback.
                Log.e(TAG, "browse callback", t)
            } finally {
                if (records != null) runCatching { api.DnsFree(records, WindowsDnsApi.DNS_FREE_RECORD_LIST) }
            }
        }
        val domain = WindowsDnsApi.wide(WINDOWS_SERVICE_TYPE)
        val request = WindowsDnsApi.BrowseRequest()
        request.QueryName = domain
        request.pBrowseCallback = callback

        val cancel = WindowsDnsApi.cancelHandle()
        val status = api.DnsServiceBrowse(request, cancel)
        if (status != WindowsDnsApi.DNS_REQUEST_PENDING) {
            // The query never started, so browse stays unset and a later stop has nothing to
            // cancel.
            throw SyncError.listenerFailed("DnsServiceBrowse status $status")
        }
        // Keeps the request, the query name memory and the callback reachable for as long as the
        // browse runs.
        val running = Browse(request, domain, cancel, callback)
        inFlight.add(running)
        browse = running
        Log.i(TAG, "browsing $WINDOWS_SERVICE_TYPE")
    }

    override fun stop() {
        // Clearing the field first makes a repeated stop return early rather than cancel the same
        // handle twice.
        val current = browse ?: return
        browse = null
        // A thrown cancel call maps to -1, so it is logged like any other non-zero status instead
        // of escaping stop.
        val status = runCatching { WindowsDnsApi.api.DnsServiceBrowseCancel(current.cancel) }.getOrDefault(-1)
        if (status != WindowsDnsApi.ERROR_SUCCESS) {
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
                val resolvedService = if (status == WindowsDnsApi.ERROR_SUCCESS && instance != null) {
                    val inst = WindowsDnsApi.ServiceInstance(instance)
                    ResolvedService(
                        name = name,
                        txt = with(WindowsDnsApi) { inst.properties() },
                        addresses = with(WindowsDnsApi) { inst.addresses() },
                        port = inst.wPort.toInt() and 0xFFFF,
                    )
                } else {
                    // The normal, quiet end of a cancelled resolve.
                    if (status != WindowsDnsApi.ERROR_CANCELLED) Log.w(TAG, "resolve \"$name\": status $status")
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
        if (status != WindowsDnsApi.DNS_REQUEST_PENDING) {
            // No completion callback runs for a request that did not start, so release the holder here.
            inFlight.remove(holder)
            Log.w(TAG, "DnsServiceResolve \"$name\": status $status")
            if (cont.isActive) cont.resume(null)
        } else {
            // Only a pending request has a query to cancel; its callback then reports
            // ERROR_CANCELLED, which frees the holder quietly.
            cont.invokeOnCancellation { runCatching { api.DnsServiceResolveCancel(cancel) } }
        }
    }

    private companion object {
        const val TAG = "dnssd"
    }
}
