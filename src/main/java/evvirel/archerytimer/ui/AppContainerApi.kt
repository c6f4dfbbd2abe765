package evvirel.archerytimer.ui

import evvirel.archerytimer.application.LineControl
import evvirel.archerytimer.application.RemoteFleet
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.StatsPort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.Languages
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow

/** What the screens need from the app's composition root. */
interface AppContainerApi {
    val clock: ClockPort
    val settings: SettingsStore
    val languages: Languages
    val stats: StatsPort
    val deviceId: Uuid
    val systemDeviceName: String
    val line: LineControl
    val fleet: RemoteFleet
    val applySettings: ApplySettings
    val host: LocalTimerHost

    /** This timer's pairing link while it is shared, else "". */
    val pairingLink: StateFlow<String>

    /** Ids of the peers a connection attempt is under way to. */
    val connecting: StateFlow<Set<Uuid>>
    val discoveredPeers: StateFlow<List<PeerDescriptor>>
    val browseFailure: StateFlow<SyncError?>
    val openedLink: StateFlow<OpenedLink?>

    /** Opens pasted text as a pairing link; the outcome lands in [openedLink]. */
    fun openLink(text: String)
    fun linkHandled(link: OpenedLink)

    /** Connects [peer] with [code]; [typed]: the user typed it (then it is remembered). */
    fun connect(peer: PeerDescriptor, code: String, typed: Boolean)
    fun knownCode(peer: PeerDescriptor): String?
    fun disconnect(peer: PeerDescriptor)
    fun retry(peer: PeerDescriptor)
    fun stopDriving()
    fun deviceListShown(shown: Boolean)
    fun rescan()

    /** Stores the trimmed [name]; blank clears it. */
    fun rename(name: String)
    val deviceName: String
}
