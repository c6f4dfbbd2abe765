package evvirel.archerytimer.ui

import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.domain.sync.PeerDescriptor

/** The outcome of opening a pairing link. */
sealed class OpenedLink {
    /** A link to another timer: [peer] and the [code] to connect with. */
    data class Host(val peer: PeerDescriptor, val code: String, val link: PairingLink) : OpenedLink()

    /** Not a pairing link, or one naming this device. */
    data object invalid : OpenedLink()
}
