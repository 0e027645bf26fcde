package com.alnorix.terminal.ui.settings

import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.ui.components.chooseFileToSave
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A [Switch] config row; the trailing switch is a separate control the row widgets don't enclose. */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
    )
}

@Composable
private fun CloseDialogButton(dialog: MutableState<SettingsDialog?>) {
    TextButton(onClick = { setDialog(dialog, null) }) { Text("Close") }
}

private fun onLocalShellChange(container: AppContainer, kind: LocalShellKind) =
    updateSettings(container) { it.copy(localShell = kind) }

private fun onPromptTextChange(container: AppContainer, text: String) =
    updateSettings(container) { it.copy(promptFormat = text) }

/**
 * Only an empty string fails; whitespace passes. Null means valid.
 */
private fun requiredField(value: String): String? = if (value.isEmpty()) "Required" else null

private fun onExportPassword(
    scope: CoroutineScope,
    exportPassword: MutableState<CharArray?>,
    container: AppContainer,
    password: CharArray,
    confirmed: Boolean,
) {
    setExportPassword(exportPassword, password)
    val target = chooseFileToSave("Save backup", "nocap-backup-${LocalDate.now()}.ncbak")
    // Cancelling the chooser blanks the password, since no export will use it. Otherwise the array
    // is handed to the coroutine, which runs after this returns.
    if (target == null) password.fill(' ') else scope.launch { exportBackupAction(password, container, target) }
}

private fun onImportConfirm(
    scope: CoroutineScope,
    importFile: MutableState<File?>,
    container: AppContainer,
    password: CharArray,
    includeSettings: Boolean,
) {
    // The file is read here, so a later change to importFile doesn't affect this import.
    val file = importFileOf(importFile)
    scope.launch { importBackupAction(password, container, file, includeSettings) }
}

private fun onNewPin(pinStore: PinStore, container: AppContainer, pin: CharArray) {
    pinStore.set(pin)
    // Runs after set so the store gets the real PIN; afterwards the caller's array no longer holds
    // it.
    pin.fill(' ')
    // Turned on only after a PIN has been stored.
    updateSettings(container) { it.copy(pinRequired = true) }
}

private fun onDisablePin(container: AppContainer) = updateSettings(container) { it.copy(pinRequired = false) }
