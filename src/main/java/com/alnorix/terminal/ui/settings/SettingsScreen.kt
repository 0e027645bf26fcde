package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.BellMode
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.terminal.TerminalFonts
import com.alnorix.terminal.terminal.TerminalThemes
import com.alnorix.terminal.ui.components.SectionHeader
import com.alnorix.terminal.ui.components.TextFieldDialog
import com.alnorix.terminal.ui.components.chooseFileToOpen
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val VERSION = "0.1.1"

@Composable
fun SettingsScreen(container: AppContainer) {
    val settings by container.settings.settings.collectAsState()
    val knownHosts by container.knownHosts.knownHosts.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered, so one PinStore is used across recompositions of this screen.
    val pinStore = remember { PinStore(container.dirs) }
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    // Bumped after a font is imported or deleted.
    var fontsVersion by remember { mutableIntStateOf(0) }
    var pendingBackupExport by remember { mutableStateOf<CharArray?>(null) }
    var pendingBackupImport by remember { mutableStateOf<File?>(null) }

    // Applies a change to the stored settings.
    fun update(transform: (AppSettings) -> AppSettings) {
        container.settings.update(transform)
    }

    // Returns early if no file is chosen. The copy runs on the IO dispatcher. The version is
    // bumped only on success, so the font list reloads only after the file is in place.
    fun importFont() {
        val source = chooseFileToOpen("Import font") ?: return
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { TerminalFonts.importCustomFont(container.dirs, source) }
                // fontsVersion is passed to FontDialog so it rereads the available fonts.
                fontsVersion++
            }.onFailure { container.ui.error = it.message ?: "Could not import font" }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Text("Settings", modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp), style = MaterialTheme.typography.headlineSmall)

            SectionHeader("Appearance")
            ListItem(
                headlineContent = { Text("Dark mode") },
                supportingContent = {
                    val dark = !settings.useSystemTheme && settings.appDark
                    Switch(checked = dark, onCheckedChange = { on ->
                        update { it.copy(useSystemTheme = false, appDark = on) }
                    })
                },
            )
            ListItem(
                headlineContent = { Text("Use system theme") },
                supportingContent = {
                    Switch(checked = settings.useSystemTheme, onCheckedChange = { on ->
                        update { it.copy(useSystemTheme = on) }
                    })
                },
            )

            SectionHeader("Terminal")
            val theme = TerminalThemes.byName(settings.terminalTheme)
            val defaultFontSize = settings.fontSizeSp.toFloat()
            // Keyed on the stored size, so the slider goes back to the saved value whenever the
            // setting changes from elsewhere. Without the key, the slider would keep showing an
            // old drag position.
            var fontSize by remember(defaultFontSize) { mutableFloatStateOf(defaultFontSize) }
            ListItem(
                modifier = Modifier.clickable { dialog = SettingsDialog.Theme },
                headlineContent = { Text("Terminal theme") },
                supportingContent = { Text(theme.name) },
                trailingContent = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Previews background, foreground and ANSI palette entry 4, which is blue
                        // in the standard ANSI order.
                        ColorDot(theme.background); ColorDot(theme.foreground); ColorDot(theme.ansiColors[4])
                    }
                },
            )
            ListItem(
                modifier = Modifier.clickable { dialog = SettingsDialog.Font },
                headlineContent = { Text("Font") },
                supportingContent = { Text(settings.fontName) },
            )
            // The slider only moves the local fontSize while dragging. The stored setting is
            // written once, when the drag ends, with the value rounded to a whole sp (12.6 becomes
            // 13). Values stay within 8 to 48.
            ListItem(
                headlineContent = { Text("Font size: ${fontSize.roundToInt()} sp") },
                supportingContent = {
                    Slider(value = fontSize, onValueChange = { fontSize = it },
                        onValueChangeFinished = { update { it.copy(fontSizeSp = fontSize.roundToInt()) } },
                        valueRange = 8f..48f)
                },
            )
            ListItem(headlineContent = { Text("Default terminal size") }, supportingContent = { Text(settings.screenPercent.toString()) })
            SwitchRow("Blinking cursor", null, settings.cursorBlink) { update { s -> s.copy(cursorBlink = it) } }
            ListItem(
                modifier = Modifier.clickable { dialog = SettingsDialog.Scrollback },
                headlineContent = { Text("Scrollback lines") },
                supportingContent = { Text(settings.scrollbackLines.toString()) },
            )
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.Bell },
                headlineContent = { Text("Bell") }, supportingContent = { Text(settings.bellMode.name) })
            SwitchRow("Copy on select", "Selecting text copies it to the clipboard", settings.copyOnSelect) { update { s -> s.copy(copyOnSelect = it) } }
            SwitchRow("Right click pastes", "Right click in the terminal pastes the clipboard", settings.rightClickPaste) { update { s -> s.copy(rightClickPaste = it) } }

            SectionHeader("Local shell")
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.Shell },
                headlineContent = { Text("Default shell") }, supportingContent = { Text(settings.windowsShell.displayName) })
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.Prompt },
                headlineContent = { Text("Prompt") }, supportingContent = { Text(settings.promptText) })
            SwitchRow("Show current folder in prompt", "e.g. ${settings.promptText} ~\\projects", settings.promptShowDirectory) { update { s -> s.copy(promptShowDirectory = it) } }
            SwitchRow("Close tab when the shell exits", "Only after a successful exit", settings.closeLocalSessionOnExit) { update { s -> s.copy(closeLocalSessionOnExit = it) } }
            // Recomputed only when the shell kind changes.
            val startup = remember(settings.windowsShell) { startupFile(container, settings.windowsShell) }
            ListItem(modifier = Modifier.clickable { openStartupFile(startup) { message -> container.ui.error = message } },
                headlineContent = { Text("Edit startup file") },
                supportingContent = { Text(startup.name + if (startup.exists()) "" else " (creates defaults if missing)") })

            SectionHeader("Security")
            // The switch shows on only if the flag is set and a PIN is actually stored. Turning it
            // on asks for a new PIN. Turning it off first asks for the current one.
            SwitchRow("App lock", "Ask for a PIN when the app starts", settings.appLock && pinStore.isSet()) { checked ->
                dialog = if (checked) SettingsDialog.Pin else SettingsDialog.CheckPin
            }
            ListItem(modifier = Modifier.clickable { container.navigator.openVault(3) },
                headlineContent = { Text("Known hosts") }, supportingContent = { Text("${knownHosts.size} saved fingerprints") })

            SectionHeader("Backup")
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.ExportBackup },
                headlineContent = { Text("Export backup") }, supportingContent = { Text("Password protected file") })
            ListItem(modifier = Modifier.clickable {
                val selected = chooseFileToOpen("Import backup")
                // The password dialog opens only after a file is picked. Cancelling the picker
                // leaves everything unchanged.
                if (selected != null) { pendingBackupImport = selected; dialog = SettingsDialog.ImportBackup }
            }, headlineContent = { Text("Import backup") }, supportingContent = { Text("Restore from a backup file") })

            SectionHeader("About")
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.About },
                headlineContent = { Text("About No Cap Terminal") }, supportingContent = { Text("Version $VERSION") })
            HorizontalDivider(Modifier.padding(top = 8.dp))
        }
    }

    // Dialogs are stateless; here we only choose which one to show and what to do with its result.
    when (dialog) {
        // No dialog is open.
        null -> {}
        SettingsDialog.Theme -> ThemeDialog(settings.terminalTheme, { name ->
            update { it.copy(terminalTheme = name) }
        }) { dialog = null }
        SettingsDialog.Font -> FontDialog(
            container.dirs, settings.fontName, fontsVersion,
            { name -> update { it.copy(fontName = name) } },
            { dialog = null; importFont() },
            {
                TerminalFonts.deleteCustomFont(container.dirs)
                fontsVersion++
                if (settings.fontName == "Custom font") update { it.copy(fontName = AppSettings().fontName) }
            },
        ) { dialog = null }
        // Scrollback can only be one of these fixed counts.
        SettingsDialog.Scrollback -> ChoiceDialog("Scrollback lines", listOf(1000, 2000, 5000, 10000, 20000, 50000), settings.scrollbackLines, { it.toString() }, { lines ->
            update { it.copy(scrollbackLines = lines) }
        }) { dialog = null }
        SettingsDialog.Bell -> ChoiceDialog("Bell", BellMode.entries, settings.bellMode, { it.name }, { mode ->
            update { it.copy(bellMode = mode) }
        }) { dialog = null }
        SettingsDialog.Shell -> ChoiceDialog("Default shell", LocalShellKind.entries, settings.windowsShell, { it.displayName }, { kind ->
            update { it.copy(windowsShell = kind) }
        }) { dialog = null }
        SettingsDialog.Prompt -> TextFieldDialog(
            "Prompt", "Prompt text", settings.promptText,
            { promptText -> update { it.copy(promptText = promptText) } },
            { dialog = null },
            supportingText = "Shown in green before every command in local shells. Default: \u00a2@\u03c0:",
            isValid = { it.isNotBlank() },
        )
        SettingsDialog.Pin -> NewPinDialog({ pin ->
            pinStore.save(pin); update { it.copy(appLock = true) }
        }) { dialog = null }
        // If no PIN is stored, there is nothing to check. The flag is cleared and the dialog
        // closes without asking.
        SettingsDialog.CheckPin -> {
            if (!pinStore.isSet()) {
                update { it.copy(appLock = false) }
                dialog = null
            } else {
                // The PIN is removed and the lock turned off only after check accepts the entered
                // PIN.
                CheckPinDialog(pinStore::check, {
                    pinStore.clear(); update { it.copy(appLock = false) }
                }) { dialog = null }
            }
        }
        // The password is kept in pendingBackupExport while the save location is chosen and the
        // export runs.
        SettingsDialog.ExportBackup -> BackupPasswordDialog("Backup password", "Choose file", true, { password, _ ->
            pendingBackupExport = password
            val destination = saveFile("Export backup", "terminal.ntb", "ntb")
            // If no destination is chosen, the password characters are overwritten with NUL before
            // the reference is dropped.
            if (destination == null) { pendingBackupExport?.fill('\u0000'); pendingBackupExport = null }
            else scope.launch {
                // Failures are shown through container.ui.error, with a fixed message when the
                // exception has none.
                runCatching { container.backup.exportBackup(destination, password) }
                    .onFailure { container.ui.error = it.message ?: "Backup export failed" }
                pendingBackupExport = null
            }
        }) { dialog = null }
        SettingsDialog.ImportBackup -> BackupPasswordDialog("Backup password", "Import", false, { password, _ ->
            val source = pendingBackupImport; pendingBackupImport = null
            if (source != null) scope.launch {
                runCatching { container.backup.importBackup(source, password) }
                    .onFailure { container.ui.error = it.message ?: "Backup import failed" }
            }
        }) { dialog = null; pendingBackupImport = null }
        SettingsDialog.About -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton(onClick = { dialog = null }) { Text("Close") } },
            title = { Text("About") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    AboutLine("No Cap Terminal"); AboutLine("Version $VERSION"); AboutLine("Desktop SSH, SFTP, local terminal and tunnels")
                }
            },
        )
    }
}

@Composable
private fun SwitchRow(title: String, subtitle: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The supporting line is left out entirely when subtitle is null.
    ListItem(headlineContent = { Text(title) }, supportingContent = subtitle?.let { value -> { Text(value) } }, trailingContent = {
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    })
}

@Composable private fun AboutLine(text: String) = Text(text, style = MaterialTheme.typography.bodySmall)

@Composable
private fun ColorDot(color: Color) {
    Surface(modifier = Modifier.size(14.dp), shape = CircleShape, color = color) { }
}
