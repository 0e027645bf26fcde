/*
 * Turns a snippet into a call to send, sending commands with placeholders through a form first.
 * The returned lambda and the dialog share one state value, pending: setting it shows the dialog
 * on the next recomposition, and confirm or cancel clears it to hide the dialog. Field values live
 * in a state map keyed by variable name, so each edit redraws its field and the preview.
 */
package com.alnorix.terminal.ui.snippets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.data.Snippet
import com.alnorix.terminal.data.SnippetVariables
import com.alnorix.terminal.ui.theme.monoStyle

/**
 * Runs a snippet directly, or, when its command contains variables, first shows a dialog so
 * the user can fill the values in before the command is sent.
 *
 * The dialog sends the result of [SnippetVariables.fill]. A snippet with no variables runs
 * untouched.
 *
 * Returns a function that runs the given snippet.
 */
@Composable
fun rememberSnippetRunner(
    send: (command: String, runImmediately: Boolean) -> Unit,
    onCancel: () -> Unit = {},
): (Snippet) -> Unit {
    // Null means no dialog is shown. Only one snippet waits at a time, so a second call while the
    // dialog is open replaces the first.
    var pending by remember { mutableStateOf<Snippet?>(null) }

    pending?.let { snippet ->
        val variables = remember(snippet) { SnippetVariables.find(snippet.command) }
        // Also keyed on the snippet, so a new snippet starts from its own defaults rather than
        // values typed for an earlier one.
        val values = remember(snippet) {
            mutableStateMapOf<String, String>().apply {
                // If two variables share a name, the later put overwrites the earlier default and
                // both fields edit one entry.
                variables.forEach { put(it.name, it.defaultValue) }
            }
        }
        // Keyed on onCancel so the dialog never calls a stale callback.
        val cancel = remember(onCancel) { { pending = null; onCancel() } }

        AlertDialog(
            onDismissRequest = cancel,
            confirmButton = {
                TextButton(onClick = {
                    send(SnippetVariables.fill(snippet.command, values), snippet.runImmediately)
                    pending = null
                }) { Text("Insert") }
            },
            dismissButton = { TextButton(onClick = cancel) { Text("Cancel") } },
            title = { Text(snippet.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Fields appear in the order that find returns the variables.
                    variables.forEach { variable ->
                        OutlinedTextField(
                            value = values[variable.name] ?: "",
                            onValueChange = { values[variable.name] = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(variable.name) },
                            textStyle = monoStyle,
                            singleLine = true,
                        )
                    }
                    // Preview of the command as it will be sent.
                    Text(
                        SnippetVariables.fill(snippet.command, values),
                        style = monoStyle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        )
    }

    // Keyed on send, so callers get a stable lambda until send changes.
    return remember(send) {
        { snippet ->
            if (SnippetVariables.find(snippet.command).isEmpty()) {
                send(snippet.command, snippet.runImmediately)
            } else {
                // Assigning state here triggers the recomposition that opens the dialog above.
                pending = snippet
            }
        }
    }
}
