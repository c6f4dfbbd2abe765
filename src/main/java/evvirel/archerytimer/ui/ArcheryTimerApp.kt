package evvirel.archerytimer.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** The app's screens. */
private enum class Screen { timer, settings, devices }

/**
 * The whole app: the timer, its settings and the devices it shares with or drives, in the
 * language chosen in the settings.
 */
@Composable
fun ArcheryTimerApp(container: AppContainerApi, platform: PlatformUi) {
    val language by container.settings.languageFlow.collectAsState(container.settings.language)
    val strings = remember(language) { container.languages.localizer(language) }
    var screen by remember { mutableStateOf(Screen.timer) }
    val keepOn by container.host.keepScreenOn.collectAsState()
    // At the top, so a timer running behind the other screens keeps the display on as well.
    platform.KeepScreenOn(keepOn)
    platform.BackHandler(enabled = screen != Screen.timer) { screen = Screen.timer }
    val back = { screen = Screen.timer }
    val content = @Composable { shown: Screen ->
        when (shown) {
            Screen.timer -> TimerScreen(
                container,
                strings,
                openSettings = { screen = Screen.settings },
                openDevices = { screen = Screen.devices },
            )
            Screen.settings -> SettingsScreen(container, platform, strings, back)
            Screen.devices -> DevicesScreen(container, platform, strings, back)
        }
    }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            if (platform.animationsOff()) content(screen) else Crossfade(screen) { content(it) }
        }
    }
}
