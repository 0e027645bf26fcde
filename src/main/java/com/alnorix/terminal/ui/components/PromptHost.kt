/*
 * Shows pending authentication and confirmation prompts from a PromptBroker as modal dialogs, one
 * at a time. PromptHost observes the broker's request list and renders only its first entry,
 * choosing a dialog by the request's subtype. Each dialog keeps its own input state and hands the
 * result back through req.respond. Cancel and outside-dismissal both send a negative answer: null
 * for input prompts, false for confirmations. A dialog stays on screen as long as that request is
 * still first in the list.
 */
package com.alnorix.terminal.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.alnorix.terminal.ssh.PromptBroker
import com.alnorix.terminal.ssh.PromptRequest
import com.alnorix.terminal.ssh.SecretAnswer
import com.alnorix.terminal.ui.theme.monoStyle

/**
 * Renders whatever request is at the front of the broker's queue as a modal dialog.
 */
@Composable
fun PromptHost(broker: PromptBroker) {
    // collectAsState with no initial value subscribes to a StateFlow, so every new list the broker
    // emits recomposes this host.
    val requests by broker.requests.collectAsState()
    // Later requests wait their turn, and an empty list yields null, so nothing is drawn.
    when (val req = requests.firstOrNull()) {
        null -> Unit
        is PromptRequest.Secret -> SecretPrompt(req)
        is PromptRequest.Confirm -> ConfirmPrompt(req)
        is PromptRequest.KeyboardInteractive -> KeyboardInteractivePrompt(req)
    }
}

// Prompt dialogs must not be dismissed by tapping outside.
private val promptDialogProperties = DialogProperties(dismissOnClickOutside = false)

@Composable
private fun SecretPrompt(req: PromptRequest.Secret) {
    // State is keyed on req, so each new request starts with an empty field instead of keeping the
    // previous secret.
    var answer by remember(req) { mutableStateOf("") }
    // This stays false unless the checkbox is shown and ticked, so SecretAnswer reports false
    // whenever offerRemember is off.
    var remember by remember(req) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { req.respond(null) },
        properties = promptDialogProperties,
        title = { Text(req.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (req.message.isNotBlank()) Text(req.message, style = MaterialTheme.typography.bodyMedium)
                // Submitting from the keyboard sends the same SecretAnswer as the OK button.
                SecretTextField(answer, { answer = it }, label = req.label, takeFocus = true, onSubmit = {
                    req.respond(SecretAnswer(answer, remember))
                })
                if (req.offerRemember) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = remember, onCheckedChange = { remember = it })
                        Text("Save in this app (encrypted)", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { req.respond(SecretAnswer(answer, remember)) }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = { req.respond(null) }) { Text("Cancel") }
        },
    )
}

@Composable
private fun ConfirmPrompt(req: PromptRequest.Confirm) {
    // Warnings use the error color for the icon, the title and the confirm label; other prompts
    // use only the primary color on the confirm button.
    val accent = if (req.isWarning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // A dismiss request counts as declining, just like the dismiss button.
    AlertDialog(
        onDismissRequest = { req.respond(false) },
        properties = promptDialogProperties,
        icon = if (req.isWarning) ({ Text("⚠", color = accent) }) else null,
        title = { Text(req.title, color = if (req.isWarning) accent else MaterialTheme.colorScheme.onSurface) },
        text = {
            // Monospace keeps fixed-width content aligned.
            Text(
                req.message,
                style = monoStyle.copy(fontSize = MaterialTheme.typography.bodySmall.fontSize),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
        confirmButton = {
            TextButton(onClick = { req.respond(true) }) { Text(req.confirmLabel, color = accent) }
        },
        dismissButton = {
            TextButton(onClick = { req.respond(false) }) { Text(req.dismissLabel) }
        },
    )
}

@Composable
private fun KeyboardInteractivePrompt(req: PromptRequest.KeyboardInteractive) {
    // This holds one empty string per field, keyed on req; for two fields it starts as ["", ""].
    // Being a snapshot list, edits to a slot recompose its text field.
    val answers = remember(req) { mutableStateListOf(*Array(req.fields.size) { "" }) }
    AlertDialog(
        onDismissRequest = { req.respond(null) },
        properties = promptDialogProperties,
        title = { Text(req.title.ifBlank { "Authentication" }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (req.instruction.isNotBlank()) Text(req.instruction, style = MaterialTheme.typography.bodyMedium)
                // Index i ties each field to its answers slot, so the list passed to respond
                // follows field order.
                req.fields.forEachIndexed { i, field ->
                    OutlinedTextField(
                        value = answers[i],
                        onValueChange = { answers[i] = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(field.label.trimEnd(':', ' ')) },
                        singleLine = true,
                        visualTransformation = if (field.echo) VisualTransformation.None else PasswordVisualTransformation(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { req.respond(answers.toList()) }) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = { req.respond(null) }) { Text("Cancel") }
        },
    )
}
