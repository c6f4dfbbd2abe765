package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.ui.localization.Languages

/** Applies the language the user chose. */
private class LanguageUse(private val languages: Languages) : (String?) -> Unit {
    /**
     * A null choice is passed on unchanged; this class picks no default.
     */
    override fun invoke(value: String?) { languages.use(value) }
}
