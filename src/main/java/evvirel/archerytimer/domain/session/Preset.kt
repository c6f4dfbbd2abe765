package evvirel.archerytimer.domain.session

import kotlinx.serialization.Serializable

/**
 * A round's timing: [walkUpSeconds] to come to the line, [shootingSeconds] to shoot, the last
 * [warningSeconds] of which are the warning, and one or two [details] (AB, CD) an end.
 * [titleKey] names its localized title.
 */
@Serializable
data class Preset(
    val id: String,
    val titleKey: String,
    val walkUpSeconds: Int,
    val shootingSeconds: Int,
    val warningSeconds: Int,
    val details: Int,
) {
    companion object {
        val indoor = Preset("indoor", "preset.indoor", 10, 120, 30, 2)
        val outdoor = Preset("outdoor", "preset.outdoor", 10, 240, 30, 2)

        /** The built-in presets, in the order the settings list them. */
        val builtIn: List<Preset> = listOf(indoor, outdoor)
    }
}
