/*
 * Draws the running timer and commands it. `host.state` is collected as a snapshot, and a ticking
 * clock recomputes the whole seconds left from that snapshot's end time. The background colour and
 * the text colour both follow the phase. The main button's action depends on whether the snapshot
 * is paused, running or idle, and every button goes through `host.perform`. A strip for stopping
 * the driving of other timers shows only while remote controlling with at least one member.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import evvirel.archerytimer.domain.session.Detail
import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.ui.localization.Localizer
import kotlinx.coroutines.delay

/** How often the remaining time is redrawn while the timer runs. */
private const val TICK_MS = 100L

/**
 * The round timer: the phase's colour filling the screen, the seconds left large, the phase, its
 * detail, end and line, and the buttons that command the timer (or the timers driven).
 */
@Composable
internal fun TimerScreen(container: AppContainerApi, strings: Localizer, openSettings: () -> Unit, openDevices: () -> Unit) {
    val host = container.host
    val state by host.state.collectAsState()
    val settings by container.settings.settingsFlow.collectAsState()
    val remote by host.remoteControllingFlow.collectAsState()
    val members by container.fleet.membersFlow.collectAsState()
    // Running means an end time is set and the timer is not paused. A paused snapshot keeps its
    // rest, and an idle one has no end time.
    val running = state.endsAt != null && !state.paused
    var now by remember { mutableStateOf(container.clock.wallNow()) }
    // Keyed on the snapshot, so each new state restarts the effect and refreshes `now` at once.
    // While running, it also refreshes `now` every 100 ms. When not running, the loop never runs
    // and the shown time stays fixed.
    LaunchedEffect(state) {
        now = container.clock.wallNow()
        while (running) {
            delay(TICK_MS)
            now = container.clock.wallNow()
        }
    }
    // The warning colour is a light amber, so text turns black there. Every other phase colour is
    // dark and takes white text.
    val ink = if (state.phase == Phase.warning) Color.Black else Color.White
    CompositionLocalProvider(LocalContentColor provides ink) {
        Column(Modifier.fillMaxSize().background(phaseColor(state.phase)).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(state.presetTitle ?: strings[settings.activePreset.titleKey], Modifier.weight(1f))
                IconButton(onClick = openDevices) { Icon(Icons.Rounded.Devices, strings["devices.title"]) }
                IconButton(onClick = openSettings) { Icon(Icons.Rounded.Settings, strings["settings.title"]) }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The digits fit whichever limit is tighter, taking the dp number as sp. For
                // example, in a box 400 dp wide and 800 dp high this gives min(160, 480), so 160
                // sp.
                val size = minOf(maxWidth / 2.5f, maxHeight * 0.6f).value.sp
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Milliseconds are rounded up to whole seconds: 1 ms and 1000 ms both show 1,
                    // 1001 ms shows 2, and only 0 shows 0.
                    Text(
                        ((state.remainingAt(now) + 999) / 1000).toString(),
                        fontSize = size,
                        lineHeight = size,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                    )
                    // The phase's enum name forms the text key, such as "phase.walkUp".
                    Text(strings["phase." + state.phase.name], style = MaterialTheme.typography.headlineMedium)
                    // The line assignment shows as "line/count", for example "2/4". The end shows
                    // only when it is above 0.
                    Text(details(state.detail, state.end, state.line?.let { "${it.line}/${it.count}" }, strings))
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                // Paused is tested before running, because a paused snapshot may still carry an
                // end time.
                val main = when {
                    state.paused -> TimerAction.resume
                    running -> TimerAction.pause
                    else -> TimerAction.start
                }
                Button(onClick = { host.perform(main) }) { Text(strings["action." + main.name]) }
                // Outlined buttons do not take the provided content colour for their text, so it
                // is passed in explicitly to match the phase.
                OutlinedButton(onClick = { host.perform(TimerAction.next) }) { Text(strings["action.next"], color = ink) }
                OutlinedButton(onClick = { host.perform(TimerAction.stop) }) { Text(strings["action.stop"], color = ink) }
            }
            // Shown only while this device remote-controls other timers and at least one of them
            // is a member. Stopping goes through `container.stopDriving`.
            if (remote && members.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp).background(Color.Black.copy(alpha = 0.3f)).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Fixed white text, because this strip has its own dark translucent backing
                    // over any phase colour.
                    Text(strings["drive.count"].format(members.size), Modifier.weight(1f), color = Color.White)
                    TextButton(onClick = container::stopDriving) { Text(strings["drive.stop"], color = Color.White) }
                }
            }
            // Room for the window's fullscreen button at the bottom right.
            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Covers every phase, so a new phase will not compile until it gets a colour. Walk-up and end-over
 * share the same red.
 */
private fun phaseColor(phase: Phase): Color = when (phase) {
    Phase.ready -> Color(0xFF616161)
    Phase.walkUp, Phase.endOver -> Color(0xFFC62828)
    Phase.shooting -> Color(0xFF2E7D32)
    Phase.warning -> Color(0xFFFFB300)
}

/** "AB · End 3 · Line 2/4", leaving out what the timer does not have. */
private fun details(detail: Detail?, end: Int, line: String?, strings: Localizer): String = listOfNotNull(
    detail?.let { if (it == Detail.ab) "AB" else "CD" },
    if (end > 0) strings["timer.end"].format(end) else null,
    line?.let { strings["timer.line"].format(it) },
).joinToString(" · ")
