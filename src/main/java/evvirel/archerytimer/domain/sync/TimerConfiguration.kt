package evvirel.archerytimer.domain.sync

import evvirel.archerytimer.domain.session.Preset
import kotlinx.serialization.Serializable

/** The timer settings a controller sends to the timers it drives. */
@Serializable
data class TimerConfiguration(
    val activePreset: Preset,
    val autoRestart: Boolean,
    val soundsEnabled: Boolean,
    val voiceCountdownEnabled: Boolean,
    val competitionMode: Boolean,
    val language: String,
    /** When the controller sent it, in its wall time. */
    val sentAtMillis: WallTime,
    val autoRestartDelaySeconds: Int,
)
