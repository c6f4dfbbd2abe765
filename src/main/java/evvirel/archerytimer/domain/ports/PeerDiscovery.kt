package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlinx.coroutines.flow.StateFlow

/** The timers found nearby, this one left out. */
interface PeerDiscovery {
    val peers: StateFlow<List<PeerDescriptor>>
}
