package evvirel.archerytimer.desktop.discovery

import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.domain.ports.PeerDiscovery
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.net.Endpoint
import evvirel.archerytimer.net.EndpointResolver
import evvirel.archerytimer.net.ServiceRecord
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import kotlin.coroutines.ContinuationInterceptor
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the nearby-peer list live: devices appearing, disappearing and moving
 * addresses. Every [refreshInterval] each currently known service name is
 * re-resolved through [ServiceBrowser.resolve]; [refreshOnDial] bounds how
 * long [endpoint] waits for an on-demand re-resolve of a single peer.
 */
class MdnsDiscovery(
    private val browser: ServiceBrowser,
    private val ownDeviceId: Uuid,
    private val scope: CoroutineScope,
    private val refreshInterval: Duration = 10.seconds,
    private val resolveTimeout: Duration = 5.seconds,
    private val refreshOnDial: Duration = 3.seconds,
    /**
     * `true` if this machine still has at least one up, non-loopback network
     * interface carrying a non-loopback address. Injectable for tests; the
     * default inspects `NetworkInterface.getNetworkInterfaces()`.
     *
     * Consulted only when no start failure is recorded, and to pick the error
     * reported when browsing would not start.
     */
    private val hasNetwork: () -> Boolean = ::anyUsableInterface,
) : PeerDiscovery, EndpointResolver {

    // MARK: Per-service state

    private class Entry(val name: String) {
        /**
         * Stays null until a resolve yields a descriptor; publish leaves such entries out.
         */
        var peer: PeerDescriptor? = null
    }

    private val entries = LinkedHashMap<String, Entry>()
    private val endpoints: MutableMap<Uuid, Endpoint> = LinkedHashMap()

    // MARK: PeerDiscovery

    private val _peers = MutableStateFlow<List<PeerDescriptor>>(emptyList())
    override val peers: StateFlow<List<PeerDescriptor>> = _peers.asStateFlow()

    /** `true` once the browser started, `false` again after a failed start or a stop. */
    private val _isBrowsing = MutableStateFlow(false)

    val isBrowsing: StateFlow<Boolean> = _isBrowsing.asStateFlow()

    /**
     * Why browsing is not up: the error from a failed start, or
     * `network_unavailable` when no usable interface is left.
     */
    private val _failure = MutableStateFlow<SyncError?>(null)
    val failure: StateFlow<SyncError?> = _failure.asStateFlow()

    /** Error of the last failed start; cleared again at the next start. */
    private var startFailure: SyncError? = null

    /*
     * The public entry points hop onto [scope]'s dispatcher and the browser
     * callbacks are relaunched on [scope], so lifecycle, resolution and
     * refresh state is only touched from there.
     */

    private var resolver: Job? = null
    private var refresher: Job? = null

    // One serial re-resolve worker (see [enqueue]/[startResolver]): a private
    // mailbox, renewed per lifecycle, plus [waiting]'s per-name completion
    // callbacks for [endpoint]'s `refreshOnDial` wait.
    private var queue = Channel<String>(Channel.UNLIMITED)
    private val queued = mutableSetOf<String>()
    private val waiting: MutableMap<String, MutableList<CompletableDeferred<Unit>>> = LinkedHashMap()

    /**
     * Start/stop epoch: every start and stop increments it, so browser
     * callbacks belonging to an earlier start are ignored.
     */
    private var generation = 0L

    suspend fun start() {
        onScope {
            stopBrowsing()
            generation += 1
            val current = generation
            startFailure = null
            startResolver()
            _isBrowsing.value = true
            try {
                browser.start(
                    { name -> scope.launch { if (generation == current) found(name) } },
                    { name -> scope.launch { if (generation == current) lost(name) } },
                    { result -> scope.launch { if (generation == current) resolved(result) } },
                )
            } catch (e: Exception) {
                _isBrowsing.value = false
                // A SyncError thrown by the browser is reported unchanged; any other exception
                // becomes network_unavailable or listenerFailed, depending on hasNetwork.
                val error = (e as? SyncError) ?: if (!hasNetwork()) {
                    SyncError.networkUnavailable(e.message ?: "no network")
                } else {
                    SyncError.listenerFailed("${browser.label}: ${e.message ?: e::class.java.simpleName}")
                }
                Log.w("discovery", "browsing would not start: ${error.message}", e)
                setStartFailure(error)
                // The refresher is never started after a failed start, so the failure is not
                // re-evaluated periodically.
                return@onScope
            }
            refreshFailure()
            startRefreshing()
        }
    }

    suspend fun stop() {
        onScope { stopBrowsing() }
    }

    override suspend fun endpoint(peer: PeerDescriptor): Endpoint? = onScope {
        // Only the first service name advertising this id is re-resolved.
        val match = entries.values.firstOrNull { it.peer?.id == peer.id }
        if (match != null) {
            val done = CompletableDeferred<Unit>()
            waiting.getOrPut(match.name) { mutableListOf() }.add(done)
            enqueue(match.name)
            // A timeout is not an error; the cached endpoint is returned as it stands, which may
            // be stale or null.
            withTimeoutOrNull(refreshOnDial) { done.await() }
        }
        endpoints[peer.id]
    }

    // Runs [block] on the owning scope's dispatcher, or on Default when the
    // scope carries none.
    private suspend fun <T> onScope(block: suspend () -> T): T {
        val dispatcher = scope.coroutineContext[ContinuationInterceptor]
            ?: Dispatchers.Default
        return withContext(dispatcher) { block() }
    }

    // MARK: Callbacks from ServiceBrowser (already serialized via [scope])

    private fun found(name: String) {
        if (entries.containsKey(name)) {
            // A repeat "added" for an already-known service is treated as a
            // refresh signal.
            enqueue(name)
            return
        }
        entries[name] = Entry(name)
        enqueue(name)
    }

    /**
     * A resolution result the browser delivered on its own; it is used
     * whether or not the name was ever [found] first.
     */
    private fun resolved(result: ResolvedService) {
        if (!entries.containsKey(result.name)) {
            entries[result.name] = Entry(result.name)
        }
        resolve(result.name, result)
    }

    private fun lost(name: String) {
        // A loss for an unknown name changes nothing and publishes nothing.
        val removed = entries.remove(name) ?: return
        removed.peer?.let { peer ->
            // Only drop the cached endpoint once nothing else still advertises
            // the same peer id.
            val stillAdvertised = entries.values.any { it.peer?.id == peer.id }
            // Endpoints are keyed by peer id while entries are keyed by service name, so two names
            // can share one endpoint.
            if (!stillAdvertised) endpoints.remove(peer.id)
        }
        publish()
    }

    private fun resolve(name: String, result: ResolvedService) {
        val entry = entries[name] ?: return
        val peer = ServiceRecord.descriptor(displayName(name), result.txt)
        entry.peer = peer
        if (peer != null) {
            val host = address(result.addresses)
            // Without an address or a positive port, the previous endpoint for this id is kept.
            if (host != null && result.port > 0) {
                endpoints[peer.id] = Endpoint(host, result.port)
            }
        }
        publish()
    }

    private fun publish() {
        // Drops unresolved entries and this device, and keeps the first entry per id in insertion
        // order before sorting by name.
        _peers.value = entries.values
            .mapNotNull { it.peer }
            .filterNot { it.id == ownDeviceId }
            .distinctBy { it.id }
            .sortedBy { it.name }
    }

    private fun stopBrowsing() {
        // Bumping here too means callbacks already launched for the previous start find a stale
        // generation and do nothing.
        generation += 1
        if (_isBrowsing.value) runCatching { browser.stop() }
            .onFailure { Log.w("discovery", "stop failed", it) }
        refresher?.cancel()
        refresher = null
        resolver?.cancel()
        resolver = null
        queue.close()
        queue = Channel(Channel.UNLIMITED)
        queued.clear()
        // Releases any endpoint() caller at once instead of leaving it to wait out refreshOnDial.
        waiting.values.flatten().forEach { it.complete(Unit) }
        waiting.clear()
        entries.clear()
        _isBrowsing.value = false
        publish()
    }

    private fun enqueue(name: String) {
        // Each name sits in the channel at most once. The worker clears the mark before resolving,
        // so a request arriving mid-resolve queues one more pass.
        if (queued.add(name)) queue.trySend(name)
    }

    private fun startResolver() {
        // Captured locally so this worker only drains the mailbox of its own lifecycle;
        // stopBrowsing swaps in a fresh channel, and the old loop ends on the closed one.
        val queue = this.queue
        resolver = scope.launch {
            for (name in queue) {
                queued.remove(name)
                // Names lost while queued are skipped, and their waiters are still released.
                if (!entries.containsKey(name)) {
                    waiting.remove(name)?.forEach { it.complete(Unit) }
                    continue
                }
                val resolution = try {
                    withTimeoutOrNull(resolveTimeout) { browser.resolve(name) }
                } catch (e: Exception) {
                    Log.w("discovery", "resolving \"$name\" failed", e)
                    null
                }
                // A timeout or exception leaves the entry's peer and endpoint untouched.
                if (resolution != null) resolve(name, resolution)
                waiting.remove(name)?.forEach { it.complete(Unit) }
            }
        }
    }

    private fun startRefreshing() {
        refresher = scope.launch {
            while (isActive) {
                // The first re-resolve comes one interval after start; the initial resolves come
                // from the found callbacks.
                delay(refreshInterval)
                refreshFailure()
                // Re-pull every currently known peer.
                entries.keys.toList().forEach(::enqueue)
            }
        }
    }

    private fun setStartFailure(error: SyncError) {
        startFailure = error
        refreshFailure()
    }

    /*
     * A recorded start failure wins; otherwise network_unavailable is
     * reported only when no usable interface is left.
     */
    private fun refreshFailure() {
        _failure.value = startFailure
            ?: if (!hasNetwork()) SyncError.networkUnavailable("no active network interface") else null
    }

    companion object {
        /**
         * For example, "Range 1._archerytimer._tcp.local." is reduced to "Range 1" before
         * unescaping; the match ignores case and the trailing dot is optional.
         */
        fun displayName(name: String): String =
            ServiceRecord.unescape(
                name.replace(Regex("\\._archerytimer\\._tcp\\.local\\.?\$", RegexOption.IGNORE_CASE), ""),
            )

        fun address(candidates: List<InetAddress>): String? =
            (
                candidates.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                    ?: candidates.firstOrNull { it is Inet4Address }
                    ?: candidates.firstOrNull { it is Inet6Address && !it.isLinkLocalAddress }
                    ?: candidates.firstOrNull()
                )?.hostAddress

        /** A best-effort interface check; `true` when the interfaces cannot be read. */
        fun anyUsableInterface(): Boolean = runCatching {
            NetworkInterface.getNetworkInterfaces().iterator().asSequence().any { nif ->
                nif.isUp && !nif.isLoopback && nif.inetAddresses.iterator().asSequence().any { !it.isLoopbackAddress }
            }
        }.getOrElse { true }
    }
}
