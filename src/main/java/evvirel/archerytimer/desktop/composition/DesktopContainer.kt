package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.application.HostCoordinator
import evvirel.archerytimer.application.LineChangeover
import evvirel.archerytimer.application.LineControl
import evvirel.archerytimer.application.RemoteFleet
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.desktop.discovery.MdnsBackend
import evvirel.archerytimer.desktop.discovery.MdnsDiscovery
import evvirel.archerytimer.desktop.platform.AppDirs
import evvirel.archerytimer.desktop.platform.CompositeIdle
import evvirel.archerytimer.desktop.platform.DesktopAudio
import evvirel.archerytimer.desktop.platform.DesktopClock
import evvirel.archerytimer.desktop.platform.DeviceIdentity
import evvirel.archerytimer.desktop.platform.DisplayGuard
import evvirel.archerytimer.desktop.platform.FileSettingsRepository
import evvirel.archerytimer.desktop.platform.KeepAwake
import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.SilentStats
import evvirel.archerytimer.domain.ports.StatsPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.DeviceName
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.net.CompositeEndpointResolver
import evvirel.archerytimer.net.HostIdentity
import evvirel.archerytimer.net.LearnedEndpoints
import evvirel.archerytimer.net.LocalAddress
import evvirel.archerytimer.net.PskHost
import evvirel.archerytimer.net.PskTransport
import evvirel.archerytimer.ui.AppContainerApi
import evvirel.archerytimer.ui.LocalTimerHost
import evvirel.archerytimer.ui.OpenedLink
import evvirel.archerytimer.ui.PairingLinks
import evvirel.archerytimer.ui.localization.Languages
import evvirel.archerytimer.ui.localization.Localizer

import java.nio.file.Path

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.swing.Swing

/**
 * The desktop's composition root: wires the shared core over desktop
 * ports. The desktop keeps its own timer, shares it over PSK-TLS and
 * can command remote peers through [fleet]; discovery is the shared
 * [MdnsDiscovery] over a platform [mdns] backend.
 */
public class DesktopContainer(
    dataDir: Path = AppDirs.data,
    public val mdns: MdnsBackend = MdnsBackend.select(),
) : AppContainerApi {
    /** Swing dispatcher under a supervisor job. */
    public val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)

    public override val clock: DesktopClock = DesktopClock()

    private val repository = FileSettingsRepository(dataDir)

    /** Persisted settings over the file repository. */
    public override val settings: SettingsStore = SettingsStore(repository, clock = clock)

    public override val languages: Languages = Languages(DesktopSystemLocales)

    /** Desktop statistics are silent. */
    public override val stats: StatsPort = SilentStats()

    /** Stable install identity, kept in the data directory. */
    public override val deviceId: Uuid = DeviceIdentity.deviceId(dataDir)

    /** The operating system's name for this device. */
    public override val systemDeviceName: String = DeviceIdentity.systemName()

    /** Discovery of peers whose timer we may command. */
    public val discovery: MdnsDiscovery = MdnsDiscovery(mdns.browser, deviceId, scope)

    /** Endpoints known outside mDNS, consulted by [resolver]. */
    public val learnedEndpoints: LearnedEndpoints = LearnedEndpoints()

    // Composition wiring of the network, not the timer core.
    private val resolver = CompositeEndpointResolver(discovery, learnedEndpoints)

    /** Pairing links and the discovered peers. */
    private val links = PairingLinks(deviceId, settings, discovery.peers, learnedEndpoints::learn, scope)

    /** The screen-wake port; also one of the session's idle ports. */
    public val display: DisplayGuard = DisplayGuard()

    public val keepAwake: KeepAwake = KeepAwake()

    public val audio: DesktopAudio = DesktopAudio()

    // Desktop ports wired into the shared core.
    public val session: TimerSession = TimerSession(
        configuration = settings.settings,
        clock = clock,
        pause = audio,
        // The desktop has no haptics.
        haptics = object : HapticPort {},
        idle = CompositeIdle(listOf(display, audio.warmth)),
        scope = scope,
    )

    /** Line rotation for the peers the desktop drives. */
    public override val line: LineControl = LineControl(clock)

    /** Every remote the desktop drives at once, each over PSK-TLS. */
    public override val fleet: RemoteFleet = RemoteFleet(
        connectTransport = { _, code -> PskTransport(resolver, { code }, scope) },
        clock = clock,
        scope = scope,
        snapshotSource = ::configuration,
        assign = { device, isAlternate, usesGroups, count ->
            line.assignment(device, isAlternate, usesGroups, count)
        },
        changeover = LineChangeover(
            groupForced = { line.group != null },
            owed = { line.owesChangeover },
            consume = { line.changeOver() },
            clear = { line.startOver() },
        ),
        stats = stats,
    )

    public override val applySettings: ApplySettings = ApplySettings(
        store = settings,
        session = session,
        clock = clock,
        languageChange = languages::use,
        languageRefresh = languages::current,
        configurationChanged = { fleet.configure(it) },
    )

    public val hostCoordinator: HostCoordinator

    public override val host: LocalTimerHost

    /** The PSK-TLS sync host advertising and serving this desktop's timer. */
    public val pskHost: PskHost

    public override val pairingLink: StateFlow<String>

    private val _connecting = MutableStateFlow<Set<Uuid>>(emptySet())

    public override val connecting: StateFlow<Set<Uuid>> = _connecting.asStateFlow()

    private var browsingWanted = false

    init {
        Log.i(TAG, "device $deviceId, system name \"$systemDeviceName\", kind ${DeviceIdentity.kind}, mDNS ${mdns.label}, data ${AppDirs.data}")
        // A line switch resends every follower's assignment.
        line.onLineChanged = { fleet.sendAssignments() }
        // The stored language is applied before any localized text is built.
        languages.use(settings.language)
        forgetRefusedCodes()
        // Without a stored name, the trimmed system name is stored
        // (nothing when it is blank).
        if (settings.settings.deviceName == null) {
            // A system name that trims to blank leaves deviceName null, and identityName() then
            // falls back to the Windows label.
            settings.update { it.copy(deviceName = DeviceName.trimmed(systemDeviceName).ifEmpty { null }) }
        }
        // This comes after the stored name is written above, so identityName() already sees it.
        val hostIdentity = HostIdentity(deviceId, identityName(), DeviceIdentity.kind)
        pskHost = PskHost(hostIdentity, mdns.advertiser, scope, clock)
        // The desktop owns its timer and serves any follower through the PSK host.
        hostCoordinator = HostCoordinator(
            session = session,
            ports = listOf(pskHost),
            clock = clock,
            localPresetIdentity = {
                val preset = settings.settings.activePreset
                preset.id to localizer().get(preset.titleKey)
            },
            scope = scope,
            persistSharing = { shares, code ->
                settings.update { it.copy(sharesTimer = shares, pairingCode = code) }
            },
            onConfigurationReceived = { applySettings.receive(it) },
            onAssignmentReceived = { session.assign(it) },
            stats = stats,
        )
        // This needs hostCoordinator assigned first. The pairing link below reads host.sharing
        // through localAddress(), so it must follow.
        host = LocalTimerHost(
            session = session,
            coordinator = hostCoordinator,
            settings = settings,
            applySettings = applySettings,
            display = display,
            keepScreenOn = display.keepScreenOn,
            clock = clock,
            scope = scope,
            connectedPeers = pskHost.remotes,
            batterySaver = MutableStateFlow(false).asStateFlow(),
            wakeToTimer = {},
        )
        // This desktop's own pairing link: its sharing state, code,
        // port, address and advertised name.
        val advertisedName = PairingLinks.advertisedName(settings, ::identityName)
        pairingLink = PairingLinks.hostLink(
            deviceId = deviceId,
            kind = PeerDescriptor.Kind.fromRaw(DeviceIdentity.kind) ?: PeerDescriptor.Kind.unknown,
            shares = host.sharing,
            code = host.pairingCode,
            advertisedPort = pskHost.listeningPort,
            localAddress = localAddress(),
            name = advertisedName,
            scope = scope,
        )
        // While remote controlling a non-empty fleet, actions go to the
        // fleet and the published state follows the fleet lead; otherwise
        // the desktop commands its own timer.
        hostCoordinator.relay = { action ->
            if (host.remoteControlling && !fleet.isEmpty) {
                // Returning true tells the coordinator that the fleet took the action.
                fleet.perform(action)
                true
            } else {
                false
            }
        }
        // This yields null in three cases: when not remote controlling, when the fleet has no
        // lead, and when the lead has no snapshot yet. A pair is returned only once the lead has
        // reported a snapshot, and it carries that lead's clock offset.
        hostCoordinator.driven = driven@{
            if (host.remoteControlling && !fleet.isEmpty) {
                val lead = fleet.lead ?: return@driven null
                val snapshot = lead.snapshot ?: return@driven null
                snapshot to lead.clockOffset
            } else {
                null
            }
        }
        // Every snapshot from the fleet republishes, so the published state keeps pace with the
        // lead.
        fleet.onSnapshot = { hostCoordinator.republish() }
        stats.appeared()
        // The remembered sharing state comes back on launch.
        hostCoordinator.restore(settings.settings.sharesTimer, settings.settings.pairingCode)
    }

    /** Peers discovered for this desktop to drive. */
    public override val discoveredPeers: StateFlow<List<PeerDescriptor>>
        get() = links.peers

    /** The mDNS browse failure, if any. */
    public override val browseFailure: StateFlow<SyncError?>
        get() = discovery.failure

    /** A link just opened on this device. */
    public override val openedLink: StateFlow<OpenedLink?>
        get() = links.opened

    /** Opens a pairing link and logs the peer it named. */
    override fun openLink(text: String) {
        val opened = links.open(text)
        // Only the peer id is logged, never the code.
        Log.i(TAG, "pairing link opened: " + if (opened is OpenedLink.Host) opened.peer.id else "invalid")
    }

    override fun linkHandled(link: OpenedLink) {
        links.handled(link)
    }

    /**
     * This machine's reachable address for the pairing link, refreshed
     * every [ADDRESS_REFRESH_MS] while the desktop shares; null while
     * not sharing.
     */
    private fun localAddress(): Flow<String?> =
        host.sharing
            .flatMapLatest { shares ->
                flow<String?> {
                    // The flow for a true value never leaves this loop, so it ends only when
                    // flatMapLatest cancels it on the next sharing value, at the delay. Only a
                    // false value reaches the null emission. distinctUntilChanged then drops the
                    // unchanged addresses that come every 5 s.
                    while (shares) {
                        emit(LocalAddress.current())
                        delay(ADDRESS_REFRESH_MS)
                    }
                    emit(null)
                }
            }
            .distinctUntilChanged()

    private fun localizer(): Localizer {
        val language = settings.language
        val cached = cachedStrings
        // The localizer is reused only while the language is unchanged. A language switch builds a
        // new one and replaces the cache.
        if (cached != null && cached.first == language) return cached.second
        return languages.localizer(language).also { cachedStrings = language to it }
    }

    /**
     * This initializer runs after the init block, in declaration order, so a value cached during
     * construction is reset to null and rebuilt on the next call.
     */
    private var cachedStrings: Pair<String, Localizer>? = null

    /** The configuration sent to the driven remotes. */
    internal fun configuration(): TimerConfiguration {
        val s = settings.settings
        return TimerConfiguration(
            activePreset = s.activePreset,
            autoRestart = s.autoRestart,
            soundsEnabled = s.soundsEnabled,
            voiceCountdownEnabled = s.voiceCountdownEnabled,
            competitionMode = s.competitionMode,
            language = languages.current(),
            sentAtMillis = clock.wallNow(),
            autoRestartDelaySeconds = s.autoRestartDelay,
        )
    }

    /** Connects one peer over PSK-TLS; a [typed] code is remembered for it. */
    public override fun connect(peer: PeerDescriptor, code: String, typed: Boolean) {
        // The typed code is remembered before the attempt, so it is kept even when the connection
        // fails.
        if (typed) settings.rememberCode(code, peer.id)
        // Marked connecting until the attempt settles either way.
        _connecting.value = _connecting.value + peer.id
        scope.launch {
            try {
                fleet.connect(peer, code)
            } finally {
                _connecting.value = _connecting.value - peer.id
            }
        }
    }

    /** The code remembered for reconnecting [peer]. */
    public override fun knownCode(peer: PeerDescriptor): String? = settings.knownCode(peer.id)

    public override fun disconnect(peer: PeerDescriptor) {
        scope.launch { fleet.disconnect(peer) }
    }

    public override fun retry(peer: PeerDescriptor) {
        scope.launch { fleet.retry(peer) }
    }

    /** Stops driving every peer and returns to the local timer. */
    public override fun stopDriving() {
        // The local timer opens at once, before the suspending disconnect.
        host.openLocalTimer()
        scope.launch {
            fleet.disconnectAll()
            applySettings { it.copy(competitionMode = false) }
            // Nothing follows the local timer anymore.
            line.clear()
            // Stop browsing unless the device list wants it.
            if (!browsingWanted) discovery.stop()
        }
    }

    /** Forgets per-device sync codes once their device disconnects. */
    private fun forgetRefusedCodes() {
        scope.launch {
            fleet.membersFlow
                .flatMapLatest { members ->
                    flow {
                        emit(members.map { it.device.id }.toSet())
                        // A non-empty fleet keeps this inner flow open until the members change.
                        // Either way, collect runs once per member set, including the first value
                        // at launch.
                        if (members.isNotEmpty()) awaitCancellation()
                    }
                }
                .collect {
                    val dropped = settings.dropDueRefusedCodes()
                    if (dropped.isNotEmpty()) {
                        Log.i(TAG, "forgot sync code(s) of ${dropped.size} disconnected device(s)")
                    }
                }
        }
    }

    /**
     * Hiding the device list stops mDNS browsing unless a fleet is
     * connected.
     */
    public override fun deviceListShown(shown: Boolean) {
        browsingWanted = shown
        // Browsing continues while any peer is connected. stopDriving stops it later if the list
        // is still hidden.
        if (!shown && fleet.isEmpty) scope.launch { discovery.stop() }
    }

    /** Starts browsing again. */
    public override fun rescan() {
        scope.launch { discovery.start() }
    }

    /**
     * Stores the trimmed name and re-advertises under it; a blank name
     * clears the stored one and stops advertising.
     */
    public override fun rename(name: String) {
        val trimmed = DeviceName.trimmed(name)
        val storedName = trimmed.ifEmpty { null }
        val current = settings.settings.deviceName
        // An unchanged name, including blank while already cleared, does not re-advertise.
        if (storedName == current) return
        settings.update { it.copy(deviceName = storedName) }
        if (storedName == null) hostCoordinator.stopAdvertising()
        else hostCoordinator.rename(storedName)
    }

    public override val deviceName: String
        get() = settings.settings.deviceName ?: systemDeviceName

    /**
     * The name this desktop advertises: the stored name, else the
     * trimmed system name, else the Windows label.
     */
    internal fun identityName(): String =
        settings.settings.deviceName
            ?: DeviceName.trimmed(systemDeviceName).ifEmpty { PeerDescriptor.Kind.windows.displayName }

    /**
     * Winds down within [SHUTDOWN_BUDGET_MS], releases the keep-awake
     * hold, finishes the remaining work on the IO dispatcher, then calls
     * [done] and cancels [scope].
     */
    public fun shutdown(done: () -> Unit) {
        Log.i(TAG, "shutting down")
        scope.launch {
            // The budget covers only closing the host and forgetting the fleet; the result is
            // discarded. The keep-awake release and the stats shutdown run whether or not the
            // 2,500 ms ran out.
            withTimeoutOrNull(SHUTDOWN_BUDGET_MS) {
                hostCoordinator.closeForSuspend()
                fleet.forgetAll()
            }
            keepAwake.shutdown()
            // Stats shutdown runs off the Swing thread.
            withContext(Dispatchers.IO) { stats.shutdown() }
            done()
            // This runs last, after done() has been called. Cancelling the scope also ends this
            // coroutine and any connect still pending, whose finally then clears its connecting
            // mark.
            scope.cancel()
        }
    }

    private companion object {
        const val TAG = "app"
        /**
         * Shutdown waits at most 2,500 ms for the host and fleet to wind down.
         */
        const val SHUTDOWN_BUDGET_MS = 2_500L
        /**
         * While sharing, the link address is re-read every 5,000 ms.
         */
        const val ADDRESS_REFRESH_MS = 5_000L
    }
}
