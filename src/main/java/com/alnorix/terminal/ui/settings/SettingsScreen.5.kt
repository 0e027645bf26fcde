package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.BellMode
import com.alnorix.terminal.data.KnownHost
import com.alnorix.terminal.data.LocalShellKind
import java.io.File

// Composable rows and labels of the settings list, plus the small copy helpers that
// build updated settings from user input. The members used here but declared
// elsewhere in this file are:
//   private fun bellLabel(mode: BellMode): String
//   fun shellAvailable(kind: LocalShellKind): Boolean
//   private fun settingsOf(delegate: State<AppSettings>): AppSettings
//   private fun knownHostsOf(delegate: State<List<KnownHost>>): List<KnownHost>
//   private fun updateSettings(container: AppContainer, transform: (AppSettings) -> AppSettings)
//   private fun setDialog(dialog: MutableState<SettingsDialog>, value: SettingsDialog)
//   private fun choiceRowContent(container: AppContainer, settings: State<AppSettings>, scope: SingleChoiceSegmentedButtonRowScope)
@Composable
private fun ChoiceRow(container: AppContainer, settings: State<AppSettings>) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // Passes the row's own scope so choiceRowContent can place its segmented buttons inside
        // this row, which needs that receiver.
        choiceRowContent(container, settings, this)
    }
}

private fun setCursorBlink(container: AppContainer, value: Boolean) {
    // Each setter replaces one field through copy on the current settings, so the other fields
    // keep their values.
    updateSettings(container) { it.copy(cursorBlink = value) }
}

@Composable
private fun ScrollbackLinesText(settings: State<AppSettings>) {
    Text("${settingsOf(settings).scrollbackLines} lines (applies to new sessions)")
}

@Composable
private fun BellModeText(settings: State<AppSettings>) {
    Text(bellLabel(settingsOf(settings).bellMode))
}

private fun setCopyOnSelect(container: AppContainer, value: Boolean) {
    updateSettings(container) { it.copy(copyOnSelect = value) }
}

private fun setPasteOnRightClick(container: AppContainer, value: Boolean) {
    updateSettings(container) { it.copy(pasteOnRightClick = value) }
}

@Composable
private fun WindowsShellText(settings: State<AppSettings>) {
    // The shell is still shown when it is missing, only marked, so an unavailable choice stays
    // visible.
    Text(
        settingsOf(settings).windowsShell.label +
            (if (shellAvailable(settingsOf(settings).windowsShell)) "" else " (not found)")
    )
}

// Shows the prompt as it will look, with a sample directory when that option is on.
@Composable
private fun PromptPreview(settings: State<AppSettings>) {
    // The directory is a fixed sample path, not the real working directory; the doubled
    // backslashes print as single ones.
    Text(
        settingsOf(settings).promptText + (if (settingsOf(settings).promptShowDirectory) " C:\\Users\\you>" else ""),
        color = Color(0xFF7EE787),
        fontFamily = FontFamily.Monospace,
    )
}

private fun setPromptShowDirectory(container: AppContainer, value: Boolean) {
    updateSettings(container) { it.copy(promptShowDirectory = value) }
}

private fun setPromptColored(container: AppContainer, value: Boolean) {
    updateSettings(container) { it.copy(promptColored = value) }
}

private fun showMessageAction(container: AppContainer, message: String) {
    container.showMessage(message)
}

@Composable
private fun StartupFilePath(file: File) {
    Text(file.path, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

// Turning the PIN on asks for a new one; turning it off asks for the current one first.
private fun togglePinDialog(dialog: MutableState<SettingsDialog>, enable: Boolean) {
    setDialog(dialog, if (enable) SettingsDialog.NewPin else SettingsDialog.CheckPin)
}

@Composable
private fun TrustedHostsText(knownHosts: State<List<KnownHost>>) {
    // "(s)" covers every count without plural handling, for example "0 trusted host key(s)".
    Text("${knownHostsOf(knownHosts).size} trusted host key(s)")
}

private fun setName(container: AppContainer, name: String) {
    updateSettings(container) { it.copy(themeName = name) }
}

private fun setFontFamilyName(container: AppContainer, name: String) {
    updateSettings(container) { it.copy(fontFamilyName = name) }
}

/**
 * Overwrites the font name whatever it was before, and returns a new settings value.
 */
private fun withMonoFont(settings: AppSettings): AppSettings = settings.copy(fontFamilyName = "JetBrains Mono")

/**
 * No range check: 5000 gives "5000 lines", and 0 gives "0 lines".
 */
private fun scrollbackLabel(lines: Int): String = "$lines lines"

private fun setScrollbackLines(container: AppContainer, lines: Int) {
    updateSettings(container) { it.copy(scrollbackLines = lines) }
}

/**
 * Delegates to bellLabel so this label matches the text shown by BellModeText.
 */
private fun bellModeLabel(mode: BellMode): String = bellLabel(mode)

private fun setBellMode(container: AppContainer, mode: BellMode) {
    updateSettings(container) { it.copy(bellMode = mode) }
}

/**
 * Uses the same " (not found)" suffix as WindowsShellText, so the list entries and the
 * current-value text match.
 */
private fun shellLabel(kind: LocalShellKind): String =
    kind.label + (if (shellAvailable(kind)) "" else " (not found)")
