package evvirel.archerytimer.ui.localization

import java.util.Locale

/** The languages the operating system prefers, most wanted first. */
interface SystemLocales {
    fun preferred(): List<Locale>
    fun isRightToLeft(locale: Locale): Boolean
}
