package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.ui.localization.SystemLocales
import java.awt.ComponentOrientation
import java.util.Locale

/**
 * Resolves the OS locales via java.util and the layout direction via java.awt.
 */
object DesktopSystemLocales : SystemLocales {

    /**
     * The display locale comes first; distinct() drops the default when both resolve to the same
     * locale.
     */
    override fun preferred(): List<Locale> = listOf(
        Locale.getDefault(Locale.Category.DISPLAY),
        Locale.getDefault(),
    ).distinct()

    override fun isRightToLeft(locale: Locale): Boolean =
        !ComponentOrientation.getOrientation(locale).isLeftToRight
}
