package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor

/** Where a peer's timer listens. */
data class Endpoint(val host: String, val port: Int)

/** Finds where a peer listens. */
interface EndpointResolver {
    /** The peer's endpoint, or null when none is known. */
    suspend fun endpoint(peer: PeerDescriptor): Endpoint?
}
