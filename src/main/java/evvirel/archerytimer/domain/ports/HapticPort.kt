package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.HapticKind

/** Vibration at phase changes; a device without haptics keeps the default, which does nothing. */
interface HapticPort {
    fun fire(kind: HapticKind) {}
}
