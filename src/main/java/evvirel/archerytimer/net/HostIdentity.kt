package evvirel.archerytimer.net

import kotlin.uuid.Uuid

/** What a sharing timer advertises: its install id, name and platform kind ([evvirel.archerytimer.domain.sync.PeerDescriptor.Kind.raw]). */
data class HostIdentity(val deviceId: Uuid, val name: String, val kind: String)
