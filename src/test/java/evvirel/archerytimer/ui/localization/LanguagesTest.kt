/*
 * Checks how Languages picks the display language from the system's preferred locales and from an
 * explicit choice. It also checks how Localizer falls back when a text is missing.
 */
package evvirel.archerytimer.ui.localization

import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LanguagesTest {
    private fun system(vararg tags: String) = Languages(object : SystemLocales {
        // The locales come from the given tags, and none of them is right-to-left.
        override fun preferred() = tags.map(Locale::forLanguageTag)
        override fun isRightToLeft(locale: Locale) = false
    })

    @Test
    fun systemLanguageWhenSupportedElseEnglish() {
        // The first preferred locale that has a table wins, and when none has one the result is
        // English.
        assertEquals("pl", system("de-DE", "pl-PL").current())
        assertEquals("en", system("de-DE").current())
        // An empty choice uses the resolved system language.
        assertEquals("Ustawienia", system("pl-PL").localizer("")["settings.title"])
    }

    @Test
    fun chosenLanguageWinsUntilCleared() {
        val languages = system("de-DE")
        languages.use("pl")
        assertEquals("pl", languages.current())
        // Clearing the choice returns to the system result, and an unsupported choice also gives
        // English.
        languages.use("")
        assertEquals("en", languages.current())
        languages.use("fr")
        assertEquals("en", languages.current())
    }

    @Test
    fun missingTextFallsBackToEnglishThenKey() {
        val polish = Localizer("pl", emptyMap())
        // A missing text falls back to the English table, and then to the key itself.
        assertEquals("Back", polish["back"])
        assertEquals("no.such.key", polish["no.such.key"])
        // The Polish table holds exactly the same keys as the English one.
        assertEquals(Strings.english.keys, Strings.tables.getValue("pl").keys)
    }
}
