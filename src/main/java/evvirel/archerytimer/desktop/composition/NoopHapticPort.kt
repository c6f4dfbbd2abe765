package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.session.HapticKind

/** Haptics are a no-op on desktop. */
internal class NoopHapticPort : HapticPort {
    /**
     * Every kind is ignored, so shared callers need no desktop check.
     */
    override fun fire(kind: HapticKind) = Unit
}
