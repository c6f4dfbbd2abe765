/*
 * Exposes the chosen language as a zero-argument function over Languages.
 */
package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.ui.localization.Languages

/** The language currently chosen. */
private class CurrentLanguage(private val languages: Languages) : () -> String {
    /**
     * Looked up on each call.
     */
    override fun invoke() = languages.current()
}
