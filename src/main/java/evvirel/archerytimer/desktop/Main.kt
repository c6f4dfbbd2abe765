package evvirel.archerytimer.desktop

import androidx.compose.ui.window.application
import evvirel.archerytimer.desktop.window.ArcheryTimerWindow

/** Opens the Archery Timer window; the program ends when the window has shut down. */
fun main() = application { ArcheryTimerWindow(onExit = ::exitApplication) }
