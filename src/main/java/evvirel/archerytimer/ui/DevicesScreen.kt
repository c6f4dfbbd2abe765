/*
 * Lays out the devices screen. While it is on screen, the container is told the list shows and a
 * rescan starts. It lists the driven timers with their status, the discovered peers not already
 * driven (each with a code field), and, where the platform pastes links, a field that opens a
 * pairing link. Every connect goes through one lambda that passes the code on, marks it typed when
 * it differs from the remembered one, and switches the host to driving remotes. A refused code
 * seen on a driven member is reported to the settings store.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.application.RemoteFleet
import evvirel.archerytimer.domain.sync.PeerDescriptor
import evvirel.archerytimer.ui.localization.Localizer

/**
 * The timers nearby (browsed while this screen shows), pairing links, and the timers this window
 * drives.
 */
@Composable
internal fun DevicesScreen(container: AppContainerApi, platform: PlatformUi, strings: Localizer, back: () -> Unit) {
    // Keyed on Unit, so the setup runs once on entering and the dispose hook runs once on leaving.
    DisposableEffect(Unit) {
        container.deviceListShown(true)
        container.rescan()
        onDispose { container.deviceListShown(false) }
    }
    val peers by container.discoveredPeers.collectAsState()
    val members by container.fleet.membersFlow.collectAsState()
    val connecting by container.connecting.collectAsState()
    val browseFailure by container.browseFailure.collectAsState()
    // A code is "typed" unless it is the one remembered for the peer; connecting drives from here.
    val connect = { peer: PeerDescriptor, code: String ->
        container.connect(peer, code, typed = code != container.knownCode(peer))
        container.host.driveRemotes()
    }
    Page(strings["devices.title"], strings, back) {
        if (members.isNotEmpty()) {
            Text(strings["devices.driven"], style = MaterialTheme.typography.titleMedium)
            members.forEach { Member(container, it, strings) }
            Button(onClick = container::stopDriving) { Text(strings["drive.stop"]) }
            HorizontalDivider()
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(strings["devices.nearby"], Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = container::rescan) { Text(strings["devices.rescan"]) }
        }
        browseFailure?.let { ErrorText(strings.error(it)) }
        // A driven peer is shown only in the section above, matched by id; devices.none also shows
        // when every found peer is already driven.
        val nearby = peers.filter { peer -> members.none { it.device.id == peer.id } }
        if (nearby.isEmpty()) Text(strings["devices.none"])
        nearby.forEach { peer ->
            key(peer.id) {
                // Read once per peer id, and the key keeps it with its peer when the list
                // reorders. A code remembered later shows only after the row leaves and returns.
                val known = remember { container.knownCode(peer) ?: "" }
                CodeRow(peer.name, known, peer.id in connecting, strings) { connect(peer, it) }
            }
        }
        if (platform.pastesLinks) {
            HorizontalDivider()
            PastedLink(container, strings, connect)
        }
    }
}

/** A peer's [name], a code field starting at [code] and a connect button ([busy]: connecting). */
@Composable
private fun CodeRow(name: String, code: String, busy: Boolean, strings: Localizer, connect: (String) -> Unit) {
    // Reset to code whenever the starting code changes; otherwise it keeps the user's edits.
    var typed by remember(code) { mutableStateOf(code) }
    // Set when connect is pressed with a blank field, and cleared by the next edit.
    var empty by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f))
        OutlinedTextField(
            typed,
            {
                typed = it
                empty = false
            },
            Modifier.weight(1f),
            label = { Text(strings["devices.code"]) },
            supportingText = if (empty) ({ Text(strings["devices.codeEmpty"]) }) else null,
            isError = empty,
            singleLine = true,
        )
        // While connecting, a label replaces the button, so this row can't start a second attempt.
        if (busy) {
            Text(strings["devices.connecting"])
        } else {
            // Only the trimmed code goes out: " 1234 " connects with "1234", and spaces alone show
            // the empty error.
            Button(onClick = {
                val trimmed = typed.trim()
                empty = trimmed.isEmpty()
                if (!empty) connect(trimmed)
            }) { Text(strings["devices.connect"]) }
        }
    }
}

@Composable
private fun Member(container: AppContainerApi, member: RemoteFleet.Member, strings: Localizer) {
    val failure by member.session.failureFlow.collectAsState()
    val connected by member.session.connected.collectAsState()
    // A refused code is marked, so the store forgets it once the device is gone.
    LaunchedEffect(failure) {
        if (failure?.isRefusedCode() == true) container.settings.codeRefused(member.device.id)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(member.device.name)
            val problem = failure
            // A failure outranks connected; with neither, the member still shows as connecting.
            when {
                problem != null -> ErrorText(strings.error(problem))
                connected -> Text(strings["devices.connected"])
                else -> Text(strings["devices.connecting"])
            }
        }
        // Retry appears only after a failure; disconnect is offered in every state.
        if (failure != null) TextButton(onClick = { container.retry(member.device) }) { Text(strings["devices.retry"]) }
        TextButton(onClick = { container.disconnect(member.device) }) { Text(strings["devices.disconnect"]) }
    }
}

/** A field to paste a pairing link into, and the timer an opened link names, ready to connect. */
@Composable
private fun PastedLink(container: AppContainerApi, strings: Localizer, connect: (PeerDescriptor, String) -> Unit) {
    val opened by container.openedLink.collectAsState()
    var text by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        OutlinedTextField(
            text,
            {
                text = it
                // Editing clears an invalid-link result so its error goes away; a valid opened
                // link is kept.
                if (opened == OpenedLink.invalid) container.linkHandled(OpenedLink.invalid)
            },
            Modifier.weight(1f),
            label = { Text(strings["devices.link"]) },
            singleLine = true,
        )
        // Disabled for blank text; the outcome appears through openedLink below.
        Button(onClick = { container.openLink(text) }, enabled = text.isNotBlank()) { Text(strings["devices.openLink"]) }
    }
    // An opened host link shows a code row prefilled with its code and never busy. Connecting from
    // it also marks the link handled and empties the field.
    when (val link = opened) {
        OpenedLink.invalid -> ErrorText(strings["devices.linkInvalid"])
        is OpenedLink.Host -> CodeRow(link.peer.name, link.code, false, strings) { code ->
            connect(link.peer, code)
            container.linkHandled(link)
            text = ""
        }
        null -> Unit
    }
}
