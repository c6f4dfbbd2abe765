/*
 * Shared building blocks for the screens other than the timer: a scrolling page frame with a back
 * button, a labelled switch, a labelled dropdown choice, error-colored text and the lookup of a
 * sync error's message by its kind. Only Choice keeps state of its own, whether its menu is open.
 * Every value and callback comes from the caller.
 */
package evvirel.archerytimer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.ui.localization.Localizer

/** A screen other than the timer: a back button, its [title], then [content], scrolling. */
@Composable
internal fun Page(title: String, strings: Localizer, back: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Scroll comes before padding, so the padding and the header row scroll with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) {
                // The icon's spoken label is the localizer's back string.
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = strings["back"])
            }
            Text(title, style = MaterialTheme.typography.headlineSmall)
        }
        content()
    }
}

/**
 * The label takes all free width, pushing the switch to the end; the switch shows only the checked
 * value the caller passes back.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/** A [label] and a button showing [current] that opens a menu of [options] (text to value). */
@Composable
internal fun <T> Choice(label: String, current: String, options: List<Pair<String, T>>, onChoose: (T) -> Unit) {
    // Kept per Choice across recompositions; only this row's button opens it.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The Box anchors the menu to the button.
        Box {
            OutlinedButton(onClick = { open = true }) { Text(current) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Picking an item closes the menu, then calls onChoose with its value; dismissing
                // the menu chooses nothing.
                options.forEach { (text, value) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = {
                        open = false
                        onChoose(value)
                    })
                }
            }
        }
    }
}

/**
 * Uses the theme's error color so failures stand apart from normal text.
 */
@Composable
internal fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error)
}

/** What the user is told about [error]. */
internal fun Localizer.error(error: SyncError): String = get("error." + error.kind.name)
