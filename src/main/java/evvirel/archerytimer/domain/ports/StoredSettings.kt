package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.Preset
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A pairing code remembered for a peer; [refusedAt] (wall seconds) once the peer refused it. */
@Serializable
data class RememberedCode(val code: String, val refusedAt: Double? = null)

/** Everything the app keeps between launches. */
@Serializable
data class StoredSettings(
    /** The name this timer advertises; null: the system's name. */
    val deviceName: String? = null,
    val activePreset: Preset = Preset.indoor,
    val autoRestart: Boolean = false,
    /** Seconds between the end of an end and the automatic start of the next. */
    val autoRestartDelay: Int = 10,
    val soundsEnabled: Boolean = true,
    val voiceCountdownEnabled: Boolean = false,
    val competitionMode: Boolean = false,
    val sharesTimer: Boolean = false,
    val pairingCode: String? = null,
    /** The chosen language code; null: the system's. */
    val language: String? = null,
    /** Codes typed for other timers, by their id's text. */
    val codes: Map<String, RememberedCode> = emptyMap(),
) {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        val default = StoredSettings()

        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** The settings in [text], or null when it is not a settings blob. */
        fun decode(text: String): StoredSettings? = runCatching {
            val element = json.parseToJsonElement(text)
            if (element !is kotlinx.serialization.json.JsonObject) return null
            json.decodeFromJsonElement(serializer(), element)
        }.getOrNull()
    }
}
