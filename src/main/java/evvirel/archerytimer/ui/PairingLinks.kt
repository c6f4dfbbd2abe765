package evvirel.archerytimer.ui

import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Pairing links opened on this device, and the peers to offer: the [discovered] ones plus those
 * learned from links that discovery does not list. [learn] hands a link's endpoint on.
 */
class PairingLinks(
    private val deviceId: Uuid,
    private val settings: SettingsStore,
    discovered: StateFlow<List<PeerDescriptor>>,
    private val learn: (PairingLink) -> Unit,
    scope: CoroutineScope,
) {
    private val learned = MutableStateFlow<List<PeerDescriptor>>(emptyList())

    val peers: StateFlow<List<PeerDescriptor>> = combine(discovered, learned, ::merge)
        .stateIn(scope, SharingStarted.Eagerly, merge(discovered.value, learned.value))

    private val _opened = MutableStateFlow<OpenedLink?>(null)
    val opened: StateFlow<OpenedLink?> = _opened.asStateFlow()

    /**
     * Opens [text] as a pairing link: a link to another timer is learned, its code remembered for
     * the peer and offered as [OpenedLink.Host]; anything else (this device's own link too) is
     * [OpenedLink.invalid]. The outcome is also [opened] until [handled].
     */
    fun open(text: String): OpenedLink {
        val link = PairingLink.parse(text)?.takeIf { it.deviceId != deviceId }
        val result = if (link == null) {
            OpenedLink.invalid
        } else {
            learn(link)
            settings.rememberCode(link.code, link.deviceId)
            learned.value = learned.value.filter { it.id != link.deviceId } + link.peer
            OpenedLink.Host(link.peer, link.code, link)
        }
        _opened.value = result
        return result
    }

    /** Clears [opened] when it is still [link]. */
    fun handled(link: OpenedLink) {
        _opened.compareAndSet(link, null)
    }

    private fun merge(found: List<PeerDescriptor>, learned: List<PeerDescriptor>): List<PeerDescriptor> =
        (found + learned.filter { peer -> found.none { it.id == peer.id } }).filter { it.id != deviceId }

    companion object {
        /** The name this device advertises: the stored name, else [identityName]. */
        fun advertisedName(settings: SettingsStore, identityName: () -> String): Flow<String> =
            settings.settingsFlow.map { it.deviceName ?: identityName() }.distinctUntilChanged()

        /**
         * This device's pairing link as text while it [shares] with a [code], listening on
         * [advertisedPort] at [localAddress]; "" while any of them is missing.
         */
        fun hostLink(
            deviceId: Uuid,
            kind: PeerDescriptor.Kind,
            shares: StateFlow<Boolean>,
            code: StateFlow<String?>,
            advertisedPort: StateFlow<Int?>,
            localAddress: Flow<String?>,
            name: Flow<String>,
            scope: CoroutineScope,
        ): StateFlow<String> =
            combine(shares, code, advertisedPort, localAddress, name) { on, pairingCode, port, address, shown ->
                if (on && pairingCode != null && port != null && address != null) {
                    PairingLink(deviceId, shown, kind, pairingCode, address, port).toText()
                } else {
                    ""
                }
            }.stateIn(scope, SharingStarted.Eagerly, "")
    }
}
