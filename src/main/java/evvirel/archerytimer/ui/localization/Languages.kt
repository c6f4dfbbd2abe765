package evvirel.archerytimer.ui.localization

/**
 * The languages the app speaks and the one in use: the chosen one when supported, else the first
 * of the system's preferred languages that is, else English.
 */
class Languages(private val systemLocales: SystemLocales) {
    /** Every supported code with its name in its own language, for the settings picker. */
    val supported: List<Pair<String, String>> = listOf("en" to "English", "pl" to "Polski")

    @Volatile
    private var current: String = system()

    /** Uses [language]; null, "" or an unsupported code: the system's choice. */
    fun use(language: String?) {
        current = language?.takeIf { it in Strings.tables } ?: system()
    }

    /** The code of the language in use. */
    fun current(): String = current

    /** The texts of [language] ("" or unsupported: the system's choice). */
    fun localizer(language: String): Localizer {
        val code = language.takeIf { it in Strings.tables } ?: system()
        return Localizer(code, Strings.tables.getValue(code))
    }

    private fun system(): String =
        systemLocales.preferred().map { it.language }.firstOrNull { it in Strings.tables } ?: "en"
}
