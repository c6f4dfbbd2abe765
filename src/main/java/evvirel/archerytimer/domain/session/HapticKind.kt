package evvirel.archerytimer.domain.session

/** The vibrations a device with haptics gives at phase changes. */
enum class HapticKind { phaseChange, endOver }
