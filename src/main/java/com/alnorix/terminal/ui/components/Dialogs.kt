/*
 * Shared Compose building blocks for dialogs and forms: a confirm dialog, a single-field input
 * dialog, a masked secret field, a section header, an empty-list placeholder, and the snackbar
 * host state provided to the window. The input helpers share one Enter handling: a preview key
 * listener on Enter or keypad Enter runs the same action as the IME Done key. TextFieldDialog
 * recomputes its validation from the current text on every recomposition, and both the confirm
 * button and the submit action honour it.
 */
package com.alnorix.terminal.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The main window's snackbar, for short messages from any screen. */
val LocalSnackbar = staticCompositionLocalOf { SnackbarHostState() }

/** Asks before an action; a destructive one shows its confirm label in the error colour. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    // Confirm runs onConfirm and then onDismiss, so callers close the dialog in onDismiss alone.
    // Tapping outside or pressing Cancel only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                // Only the label colour changes for a destructive action; the button and what it
                // does stay the same.
                Text(confirmLabel, color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * One text field in a dialog; OK (or Enter) hands the text on while isValid accepts it and
 * errorOf finds nothing wrong. errorOf's message shows under the field.
 */
@Composable
fun TextFieldDialog(
    title: String,
    label: String,
    initialValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    supportingText: String? = null,
    confirmLabel: String = "OK",
    isValid: (String) -> Boolean = { true },
    errorOf: (String) -> String? = { null },
) {
    // The text is remembered once, so a later change to initialValue does not reset what was
    // typed.
    var text by remember { mutableStateOf(initialValue) }
    // Both checks run on every recomposition. errorOf's message, when there is one, takes the
    // place of supportingText under the field.
    val error = errorOf(text)
    val ok = isValid(text) && error == null
    // submit does nothing while the text is invalid, so Enter and Done on a bad value leave the
    // dialog open. On success it hands the text on and then dismisses.
    val submit = { if (ok) { onConfirm(text); onDismiss() } }
    // The field takes the keyboard as soon as the dialog opens.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    // isError follows ok, so the field turns red as soon as the text fails either check, even when
    // isValid has no message to show.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(label) },
                supportingText = (error ?: supportingText)?.let { { Text(it) } },
                isError = !ok,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                modifier = Modifier.fillMaxWidth().focusRequester(focus).onEnter(submit),
            )
        },
        confirmButton = { TextButton(onClick = submit, enabled = ok) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * A masked field with a show/hide toggle; Enter submits. With takeFocus it takes the keyboard as
 * soon as it shows, for a prompt or a dialog's first field that is answered by typing.
 */
@Composable
fun SecretTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    takeFocus: Boolean = false,
    onSubmit: () -> Unit,
) {
    // Each field starts masked. The toggle only changes how the text is drawn, not the value
    // passed to onValueChange.
    var shown by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The effect is keyed on Unit, so focus is requested once when the field enters composition
    // and not on every recomposition.
    if (takeFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    // The caller's modifier comes first; full width, the focus requester and the Enter handler are
    // added after it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            // Left out of the Tab order, so Tab goes from field to field.
            IconButton(onClick = { shown = !shown }, Modifier.focusProperties { canFocus = false }) {
                Icon(
                    if (shown) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (shown) "Hide" else "Show",
                )
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        modifier = modifier.fillMaxWidth().focusRequester(focus).onEnter(onSubmit),
    )
}

/** A desktop Enter press on a single-line field, which the IME action does not always see. */
private fun Modifier.onEnter(action: () -> Unit): Modifier = onPreviewKeyEvent {
    // Only KeyDown runs the action, so one press submits once. Returning true consumes the event,
    // and every other key passes on.
    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
        action(); true
    } else false
}

/** The small title above a group of rows. */
@Composable
fun SectionHeader(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

/** What a list shows while it has nothing in it, with an optional action below. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // A centred column with 8 dp between items; an empty body is skipped and the optional action
    // comes last.
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (body.isNotEmpty()) {
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        action?.invoke()
    }
}
