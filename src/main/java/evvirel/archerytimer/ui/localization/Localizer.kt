package evvirel.archerytimer.ui.localization

/** The texts of one [language]; a key it lacks falls back to English, then to the key itself. */
class Localizer internal constructor(val language: String, private val table: Map<String, String>) {
    operator fun get(key: String): String = table[key] ?: Strings.english[key] ?: key

    /** The label of the button that enters or leaves fullscreen. */
    fun fullscreenLabel(fullscreen: Boolean): String = get(if (fullscreen) "fullscreen.leave" else "fullscreen.enter")
}
