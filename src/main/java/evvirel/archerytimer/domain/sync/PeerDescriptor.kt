package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/** A timer on the network: its install id, advertised name and platform kind. */
data class PeerDescriptor(
    val id: Uuid,
    val name: String,
    val kind: Kind,
) {
    /** The platform a peer runs on, as carried in its TXT record ([raw]). */
    enum class Kind(val raw: String, val displayName: String) {
        windows("windows", "Windows PC"),
        unknown("unknown", "Archery Timer"),
        ;

        companion object {
            fun fromRaw(raw: String?): Kind? = entries.firstOrNull { it.raw == raw }
        }
    }
}
