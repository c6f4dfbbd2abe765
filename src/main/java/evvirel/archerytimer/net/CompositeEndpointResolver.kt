package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PeerDescriptor

/** Asks [discovery] first, then the endpoints [learned] from pairing links. */
class CompositeEndpointResolver(
    private val discovery: EndpointResolver,
    private val learned: LearnedEndpoints,
) : EndpointResolver {
    override suspend fun endpoint(peer: PeerDescriptor): Endpoint? =
        discovery.endpoint(peer) ?: learned.endpoint(peer)
}
