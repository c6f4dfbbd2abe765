package evvirel.archerytimer.net

import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.domain.sync.PeerDescriptor
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.Uuid

/** Endpoints carried by pairing links, for timers mDNS does not see. */
class LearnedEndpoints : EndpointResolver {
    private val endpoints = ConcurrentHashMap<Uuid, Endpoint>()

    /** Remembers where the timer [link] names listens (replacing what was known). */
    fun learn(link: PairingLink) {
        endpoints[link.deviceId] = Endpoint(link.host, link.port)
    }

    override suspend fun endpoint(peer: PeerDescriptor): Endpoint? = endpoints[peer.id]
}
