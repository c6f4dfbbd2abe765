/*
 * Draws the settings page as a column of rows. Each row reads one field of the collected settings
 * and, on change, passes `applySettings` a transform that copies the settings with that one field
 * replaced. Rows that depend on other values appear only when those values hold: the restart delay
 * appears when auto-restart is on, and the group picker appears while remote controlling. The page
 * ends with the device name editor, the sharing section and the version.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.session.Detail
import evvirel.archerytimer.domain.session.Preset
import evvirel.archerytimer.ui.localization.Localizer

/** The auto-restart delays offered, in seconds. */
private val restartDelays = listOf(5, 10, 20, 30)

/** The timer's settings, the language, this device's name and sharing this timer. */
@Composable
internal fun SettingsScreen(container: AppContainerApi, platform: PlatformUi, strings: Localizer, back: () -> Unit) {
    // Collected as Compose state, so every stored change recomposes the page and the rows show the
    // new values.
    val settings by container.settings.settingsFlow.collectAsState()
    // Takes a transform of the current settings rather than a finished value; each row below
    // copies the settings with only its own field changed.
    val apply = container.applySettings
    val host = container.host
    val remote by host.remoteControllingFlow.collectAsState()
    Page(strings["settings.title"], strings, back) {
        // Options are pairs of a shown label and the value handed back. The current label comes
        // from the active preset's own title key, not from a lookup in the list.
        Choice(
            strings["settings.preset"],
            strings[settings.activePreset.titleKey],
            Preset.builtIn.map { strings[it.titleKey] to it },
        ) { preset -> apply { it.copy(activePreset = preset) } }
        SwitchRow(strings["settings.sounds"], settings.soundsEnabled) { on -> apply { it.copy(soundsEnabled = on) } }
        SwitchRow(strings["settings.voice"], settings.voiceCountdownEnabled) { on ->
            apply { it.copy(voiceCountdownEnabled = on) }
        }
        SwitchRow(strings["settings.autoRestart"], settings.autoRestart) { on -> apply { it.copy(autoRestart = on) } }
        // The delay row exists only while auto-restart is on. Its current label is formatted
        // straight from the stored delay, so a delay outside 5/10/20/30 (say 15) still shows as
        // "15" with the seconds text.
        if (settings.autoRestart) {
            val seconds = strings["settings.seconds"]
            Choice(
                strings["settings.autoRestartDelay"],
                seconds.format(settings.autoRestartDelay),
                restartDelays.map { seconds.format(it) to it },
            ) { delay -> apply { it.copy(autoRestartDelay = delay) } }
        }
        SwitchRow(strings["settings.competition"], settings.competitionMode) { on -> apply { it.copy(competitionMode = on) } }
        // A leading "system" entry carries a null code, and choosing it stores null. Each
        // supported language is shown by its own name and stores its code.
        val languages = listOf(strings["settings.language.system"] to null) + container.languages.supported
            .map { (code, name) -> name to code }
        // A stored code with no entry (such as an unsupported one) falls back to the first entry,
        // so it shows as the system choice.
        Choice(
            strings["settings.language"],
            (languages.firstOrNull { it.second == settings.language } ?: languages.first()).first,
            languages,
        ) { code -> apply { it.copy(language = code) } }
        // The group is not part of the stored settings. It lives on `container.line`, and a
        // remembered copy drives the shown label.
        if (remote) {
            var group by remember { mutableStateOf(container.line.group) }
            val groups = listOf(strings["settings.group.auto"] to null, "AB" to Detail.ab, "CD" to Detail.cd)
            // A null group means automatic. Both the line control and the local copy are set, so
            // the label follows the choice at once.
            Choice(strings["settings.group"], groups.first { it.second == group }.first, groups) {
                container.line.group = it
                group = it
            }
        }
        HorizontalDivider()
        DeviceName(container, strings)
        HorizontalDivider()
        Sharing(container, strings)
        HorizontalDivider()
        Text(strings["settings.version"].format(platform.versionLabel))
    }
}

/**
 * Edits a local copy seeded with the current name. A blank entry shows a hint under the field.
 */
@Composable
private fun DeviceName(container: AppContainerApi, strings: Localizer) {
    var name by remember { mutableStateOf(container.deviceName) }
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        OutlinedTextField(
            name,
            { name = it },
            Modifier.weight(1f),
            label = { Text(strings["settings.name"]) },
            supportingText = if (name.isBlank()) ({ Text(strings["settings.name.blank"]) }) else null,
            singleLine = true,
        )
        // After renaming, the field reloads `container.deviceName`, so it shows whatever name the
        // container kept rather than the raw text typed.
        Button(onClick = {
            container.rename(name)
            name = container.deviceName
        }) { Text(strings["settings.rename"]) }
    }
}

/**
 * The switch calls `setSharing` directly. The code, the link and the controller count show only
 * while sharing, and an empty link is left out. The failure line sits outside that check, so an
 * error still shows after sharing has switched off.
 */
@Composable
private fun Sharing(container: AppContainerApi, strings: Localizer) {
    val host = container.host
    val sharing by host.sharing.collectAsState()
    val code by host.pairingCode.collectAsState()
    val link by container.pairingLink.collectAsState()
    val failure by host.sharingFailure.collectAsState()
    val controllers by host.connectedPeers.collectAsState()
    SwitchRow(strings["settings.share"], sharing, host::setSharing)
    if (sharing) {
        code?.let { Text(strings["settings.code"].format(it)) }
        if (link.isNotEmpty()) SelectionContainer { Text(link) }
        Text(strings["settings.controllers"].format(controllers.size))
    }
    failure?.let { ErrorText(strings.error(it)) }
}
