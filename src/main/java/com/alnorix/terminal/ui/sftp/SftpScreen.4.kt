package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.alnorix.terminal.ui.components.ConfirmDialog
import com.alnorix.terminal.ui.theme.NCColors
import com.alnorix.terminal.ui.theme.NCType

@Composable
private fun TextEditorWindow(edited: EditedFile, onSave: (String) -> Unit, onClose: () -> Unit) {
    // Keyed on edited, so opening a different file resets both the buffer and the discard prompt
    // instead of carrying over old text.
    val text = remember(edited) { mutableStateOf(edited.text) }
    val confirmDiscard = remember(edited) { mutableStateOf(false) }
    // Recomputed on every recomposition, so typing a character and then deleting it counts as
    // unchanged again.
    val changed = text.value != edited.text

    // Never lose typed work without asking.
    fun close() {
        if (changed) confirmDiscard.value = true else onClose()
    }

    // The window's own close button also goes through close(), so it asks before discarding
    // unsaved text too.
    Window(
        onCloseRequest = ::close,
        state = rememberWindowState(size = DpSize(900.dp, 650.dp)),
        title = "${if (changed) "* " else ""}${edited.file.name}  -  ${edited.file.path}",
    ) {
        Column(Modifier.fillMaxSize().background(NCColors.Background)) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (changed) "Edited - unsaved changes" else "Text editor",
                    color = if (changed) NCColors.Accent else NCColors.OnSurfaceVariant,
                    style = NCType.Label,
                    modifier = Modifier.weight(1f),
                )
                // Disabled while the buffer matches the loaded text, so a save is only offered
                // after a real change.
                Button(
                    onClick = { onSave(text.value) },
                    enabled = changed,
                    colors = ButtonDefaults.buttonColors(containerColor = NCColors.Surface),
                ) { Text("Save") }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { close() },
                    colors = ButtonDefaults.buttonColors(containerColor = NCColors.Surface),
                ) { Text("Close") }
            }
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxSize().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                textStyle = NCType.Mono.copy(color = NCColors.Foreground),
                cursorBrush = SolidColor(NCColors.Accent),
            )
        }
    }

    if (confirmDiscard.value) {
        // Confirming closes without rechecking changes; dismissing only hides the prompt and keeps
        // the typed text.
        ConfirmDialog(
            title = "Discard changes?",
            message = "Your edits to ${edited.file.name} are not saved.",
            destructive = true,
            confirmText = "Discard",
            onDismiss = { confirmDiscard.value = false },
            onConfirm = onClose,
        )
    }
}

@Composable
private fun ShowHiddenCheckbox(state: State<com.alnorix.terminal.ui.sftp.SftpUiState>) {
    // A null onCheckedChange makes this checkbox display-only; the flag is changed elsewhere.
    Checkbox(checked = state.value.showHidden, onCheckedChange = null)
}

@Composable
private fun SortLabel(sort: SftpSort) {
    // The visible text comes from the enum constant's name, so renaming a constant changes this
    // label.
    val label = sort.name.lowercase()
    Text("Sort by $label")
}
