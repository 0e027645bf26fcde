/*
 * Renders the settings screen as one scrolling list of rows grouped into sections. Each row reads
 * from the settings state flow collected from the container and writes back through
 * container.settings.update with a copy of AppSettings. Rows that need more input set a single
 * nullable dialog slot to a SettingsDialog value. The when block at the end of SettingsScreen
 * draws only that dialog and puts null back on dismiss. A fonts version counter is shared by the
 * font preview, the font dialog and font import or delete, so a changed custom font is read again.
 * Backup export and import run in the screen's coroutine scope.
 */
package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.BellMode
import com.alnorix.terminal.data.CursorStyle
import com.alnorix.terminal.data.KnownHost
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.data.UiThemeMode
import com.alnorix.terminal.terminal.TerminalFonts
import com.alnorix.terminal.terminal.TerminalTheme
import com.alnorix.terminal.terminal.TerminalThemes
import com.alnorix.terminal.terminal.sessions
import com.alnorix.terminal.ui.components.SecretTextField
import com.alnorix.terminal.ui.components.SectionHeader
import com.alnorix.terminal.ui.components.TextFieldDialog
import com.alnorix.terminal.ui.components.chooseFileToOpen
import com.alnorix.terminal.ui.components.chooseFileToSave
import com.alnorix.terminal.ui.theme.Accent
import com.alnorix.terminal.ui.theme.Accents
import com.alnorix.terminal.ui.vault.VAULT_TAB_KNOWN_HOSTS
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown both in the About row of the list and in the About dialog.
 */
private const val VERSION = "0.1.1"

@Composable
fun SettingsScreen(container: AppContainer) {
    // Kept as a State object as well as delegated, because several child composables take the
    // State itself and read .value on their own.
    val settingsState = container.settings.settings.collectAsState()
    val settings by settingsState
    val knownHosts = container.knownHosts.knownHosts.collectAsState()
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one PinStore built from container.dirs serves the screen for as
    // long as it stays in composition.
    val pinStore = remember { PinStore(container.dirs) }
    // Null means no dialog is open. Because there is a single slot, opening one dialog replaces
    // any other.
    val dialogState = remember { mutableStateOf<SettingsDialog?>(null) }
    var dialog by dialogState
    // Bumped after a font import succeeds and after the custom font is deleted. It is a remember
    // key in SettingsFontPreview and FontDialog, so both resolve fonts again.
    val fontsVersionState = remember { mutableIntStateOf(0) }
    var fontsVersion by fontsVersionState
    // Receives the export password array in onExportPassword.
    val pendingBackupExport = remember { mutableStateOf<CharArray?>(null) }
    // Set to the chosen file just before the ImportBackup dialog opens, and set back to null when
    // that dialog is dismissed.
    val pendingBackupImportState = remember { mutableStateOf<File?>(null) }
    var pendingBackupImport by pendingBackupImportState

    // Applies a change to the stored settings.
    fun update(transform: (AppSettings) -> AppSettings) {
        // Same effect as updateSettings. It is local so that ::update can be handed to
        // FontSizeSlider.
        container.settings.update(transform)
    }

    Box(Modifier.fillMaxSize()) {
        // A plain Column with verticalScroll rather than a lazy list, so every row is composed at
        // once. The 24dp bottom padding keeps the last divider off the edge.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Text("Settings", modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp), style = MaterialTheme.typography.headlineSmall)

            SectionHeader("Appearance")
            ListItem(headlineContent = { Text("Theme") }, supportingContent = { themeModeSection(container, settingsState) })
            ListItem(headlineContent = { Text("Accent colour") }, supportingContent = { AccentSelectorRow(container, settingsState) })

            SectionHeader("Terminal")
            // Resolved from the stored theme name on each recomposition. It feeds both the name
            // text and the swatch.
            val theme = TerminalThemes.byName(settings.terminalTheme)
            val savedFontSize = settings.fontSizeSp.toFloat()
            // Local float state keyed on the stored size, so dragging never writes settings.
            // Example: stored 14, drag to 17.6 shows 17; on release 17 is saved, the key becomes
            // 17f, and a fresh state starts at 17f, so the slider settles on the saved whole
            // number.
            val fontSize = remember(savedFontSize) { mutableFloatStateOf(savedFontSize) }
            ListItem(
                modifier = Modifier.clickable { dialog = SettingsDialog.Theme },
                headlineContent = { Text("Terminal theme") },
                supportingContent = { ThemeNameText(theme) },
                trailingContent = { ThemeSwatch(theme) },
            )
            ListItem(
                modifier = Modifier.clickable { dialog = SettingsDialog.Font },
                headlineContent = { Text("Font") },
                supportingContent = { Column { SettingsFontPreview(settingsState, fontsVersionState, container) } },
            )
            // The label and the slider share the same float state, which lets the label follow the
            // drag before anything is saved.
            ListItem(headlineContent = { FontSizeLabel(fontSize) }, supportingContent = { FontSizeSlider(fontSize, ::update) })
            ListItem(headlineContent = { Text("Cursor style") }, supportingContent = { ChoiceRow(container, settingsState) })
            // A null subtitle means SwitchRow drops the supporting line.
            SwitchRow("Blinking cursor", null, settings.cursorBlink) { setCursorBlink(container, it) }
            ListItem(
                modifier = Modifier.clickable { dialog = SettingsDialog.Scrollback },
                headlineContent = { Text("Scrollback lines") },
                supportingContent = { ScrollbackLinesText(settingsState) },
            )
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.Bell },
                headlineContent = { Text("Bell") }, supportingContent = { BellModeText(settingsState) })
            // Each switch writes its flag at once through a small copy helper; there is no confirm
            // step.
            SwitchRow("Copy on select", "Selecting text copies it to the clipboard", settings.copyOnSelect) { setCopyOnSelect(container, it) }
            SwitchRow("Right click pastes", "Right click in the terminal pastes the clipboard", settings.rightClickPaste) { setPasteOnRightClick(container, it) }

            SectionHeader("Local shell")
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.Shell },
                headlineContent = { Text("Default shell") }, supportingContent = { WindowsShellText(settingsState) })
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.Prompt },
                headlineContent = { Text("Prompt") }, supportingContent = { PromptPreview(settingsState) })
            // The example subtitle is built from the current prompt text, so it changes as soon as
            // the prompt is edited.
            SwitchRow("Show current folder in prompt", "e.g. ${settings.promptText} ~\\projects", settings.promptShowDirectory) { setPromptShowDirectory(container, it) }
            // Written inline with the screen's local update wrapper instead of a named helper.
            SwitchRow("Close tab when the shell exits", "Only after a successful exit", settings.closeLocalSessionOnExit) { update { s -> s.copy(closeLocalSessionOnExit = it) } }
            // Keyed on the shell kind, so startupFile runs its installStartupFiles call on first
            // composition and again only when the default shell changes.
            val startup = remember(settings.windowsShell) { startupFile(container, settings.windowsShell) }
            // The file is created if missing, then handed to notepad.exe. Any failure comes back
            // as text shown through container.showMessage.
            ListItem(modifier = Modifier.clickable { openStartupFile(startup) { message -> container.showMessage(message) } },
                headlineContent = { Text("Edit startup file") },
                supportingContent = { StartupFilePath(startup) })

            SectionHeader("Security")
            // Shows on only when the setting is on and a PIN is actually stored. Flipping it never
            // writes settings directly; it opens the NewPin or CheckPin dialog, and those change
            // appLock.
            SwitchRow("App lock", "Ask for a PIN when the app starts", settings.appLock && pinStore.isSet()) { checked ->
                togglePinDialog(dialogState, checked)
            }
            // Leaves this screen for the vault, opened on its known hosts tab.
            ListItem(modifier = Modifier.clickable { container.navigator.openVault(VAULT_TAB_KNOWN_HOSTS) },
                headlineContent = { Text("Known hosts") }, supportingContent = { TrustedHostsText(knownHosts) })

            SectionHeader("Backup")
            ListItem(modifier = Modifier.clickable { dialog = SettingsDialog.ExportBackup },
                headlineContent = { Text("Export backup") }, supportingContent = { Text("Password protected file") })
            // The picker runs inside the click handler. A cancelled pick returns null and nothing
            // else happens.
            ListItem(modifier = Modifier.clickable {
                val selected = chooseFileToOpen("Import backup")
                // The file is stored before the dialog is chosen, so importFileOf finds it set
                // when the import is confirmed.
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
        // No dialog open; nothing extra is drawn.
        null -> {}
        // Picking a theme writes it at once. The trailing lambda is the dismiss path, which closes
        // the picker.
        SettingsDialog.Theme -> ThemeDialog(settings.terminalTheme, { name ->
            setTerminalTheme(container, name)
        }) { dialog = null }
        // Import closes the dialog before the file picker opens. Select and delete leave it open,
        // so the list can show the change.
        SettingsDialog.Font -> FontDialog(
            container.dirs, settings.fontName, fontsVersion,
            { name -> setFontFamilyName(container, name) },
            { dialog = null; importFont(scope, container, fontsVersionState) },
            {
                // The custom font is deleted first, then the version is bumped so the name list
                // and the preview are read again.
                TerminalFonts.deleteCustomFont(container.dirs)
                fontsVersion++
                if (settings.fontName == TerminalFonts.CUSTOM) update(::withMonoFont)
            },
        ) { dialog = null }
        // A fixed list of sizes. A stored value outside this list leaves no radio button selected,
        // because selection is matched by equality.
        SettingsDialog.Scrollback -> ChoiceDialog("Scrollback lines", listOf(1000, 2000, 5000, 10000, 20000, 50000), settings.scrollbackLines, ::scrollbackLabel, { lines ->
            setScrollbackLines(container, lines)
        }) { dialog = null }
        SettingsDialog.Bell -> ChoiceDialog("Bell", BellMode.entries, settings.bellMode, ::bellModeLabel, { mode ->
            setBellMode(container, mode)
        }) { dialog = null }
        // The labels come from shellLabel, so shells that are not found are marked in the list but
        // can still be picked.
        SettingsDialog.Shell -> ChoiceDialog("Default shell", LocalShellKind.entries, settings.windowsShell, ::shellLabel, { kind ->
            onLocalShellChange(container, kind)
        }) { dialog = null }
        // The predicate passed as isValid is false for empty or whitespace-only text.
        SettingsDialog.Prompt -> TextFieldDialog(
            "Prompt", "Prompt text", settings.promptText,
            { promptText -> onPromptTextChange(container, promptText) },
            { dialog = null },
            supportingText = "Shown in green before every command in local shells. Default: \u00a2@\u03c0:",
            isValid = { it.isNotBlank() },
        )
        // onNewPin stores the PIN, blanks the array and turns appLock on.
        SettingsDialog.NewPin -> NewPinDialog({ pin ->
            onNewPin(pinStore, container, pin)
        }) { dialog = null }
        SettingsDialog.CheckPin -> {
            // With no stored PIN there is nothing to check, so the setting is turned off and the
            // slot cleared right away while composing.
            if (!pinStore.isSet()) {
                onDisablePin(container)
                dialog = null
            } else {
                // pinStore.check decides. On success the stored PIN is cleared first, then appLock
                // is set to false.
                CheckPinDialog(pinStore::check, {
                    pinStore.clear(); onDisablePin(container)
                }) { dialog = null }
            }
        }
        // confirm is true here, so the password is typed twice. The boolean handed on is whether
        // the two entries match, which is true whenever submit is allowed.
        SettingsDialog.ExportBackup -> BackupPasswordDialog("Backup password", "Choose file", true, { password, confirmed ->
            onExportPassword(scope, pendingBackupExport, container, password, confirmed)
        }) { dialog = null }
        // confirm is false, so the boolean handed on is the Include settings checkbox.
        SettingsDialog.ImportBackup -> BackupPasswordDialog("Backup password", "Import", false, { password, includeSettings ->
            onImportConfirm(scope, pendingBackupImportState, container, password, includeSettings)
        }) { dialog = null; pendingBackupImport = null }
        // The confirm button sets the shared dialog slot to null directly, the same as dismissing.
        SettingsDialog.About -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { CloseDialogButton(dialogState) },
            title = { Text("About") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    AboutLine("No Cap Terminal"); AboutLine("Version $VERSION"); AboutLine("Desktop SSH, SFTP, local terminal and tunnels")
                }
            },
        )
    }
}

/**
 * One line of small body text in the About dialog.
 */
@Composable private fun AboutLine(text: String) = Text(text, style = MaterialTheme.typography.bodySmall)

@Composable
private fun ColorDot(color: Color) {
    // A 14dp filled circle with no content, used three times by ThemeSwatch.
    Surface(modifier = Modifier.size(14.dp), shape = CircleShape, color = color) { }
}

private fun importFont(scope: CoroutineScope, container: AppContainer, fontsVersion: MutableIntState) {
    // The picker offers ttf and otf files. A cancelled pick ends the import before any coroutine
    // starts.
    val file = chooseFileToOpen("Import a font", listOf("ttf", "otf")) ?: return
    scope.launch {
        // File work runs on Dispatchers.IO, and the result is handled back in the caller's scope.
        val result = withContext(Dispatchers.IO) { importFontFile(container, file) }
        // Only a success selects the custom font. On failure the current font setting is left as
        // it was.
        if (result.isSuccess) {
            // Bump the fonts version after a successful install
            fontsVersion.intValue++
            updateSettings(container) { it.copy(fontName = TerminalFonts.CUSTOM) }
        }
        // A failed import shows the exception's message, or a generic text when that message is
        // null.
        val error = result.exceptionOrNull()
        container.showMessage(if (error == null) "Font installed" else error.message ?: "Not a valid font file")
    }
}

@Composable
private fun themeModeSection(container: AppContainer, settings: State<AppSettings>) {
    // One segmented button for each UiThemeMode entry, shaped by its index so the end buttons get
    // rounded corners.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        UiThemeMode.entries.forEachIndexed { index, mode ->
            val selected = settings.value.uiThemeMode == mode
            SegmentedButton(
                selected = selected,
                onClick = remember(container, mode) {
                    { updateSettings(container) { it.copy(uiThemeMode = mode) } }
                },
                shape = SegmentedButtonDefaults.itemShape(index, UiThemeMode.entries.size),
                label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) }
            )
        }
    }
}

/**
 * Accents are stored by name, not by colour value.
 */
private fun AppSettings.accentCopy(accent: Accent) =
    copy(accentColor = accent.name)

/**
 * Writes the chosen accent's name through updateSettings.
 */
private fun accentSelect(accent: Accent, container: AppContainer) =
    updateSettings(container) { it.accentCopy(accent) }

// Row of accent colour circles; the selected one is drawn larger with a dot in its centre.
@Composable
private fun AccentSelectorRow(container: AppContainer, settings: State<AppSettings>) {
    val s by settings
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Accents.all.forEach { accent ->
            val selected = accent.name == s.accentColor
            Box(
                modifier = Modifier
                    .size(if (selected) 34.dp else 28.dp)
                    .clip(CircleShape).background(accent.dark)
                    .clickable { accentSelect(accent, container) },
                contentAlignment = Alignment.Center
            ) {
                // The 10dp centre dot uses the accent's onDark colour so it stands out against the
                // dark fill.
                if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(accent.onDark))
            }
        }
    }
}

@Composable
private fun ThemeNameText(theme: TerminalTheme) {
    // The count covers all of TerminalThemes.all, not just the selected theme.
    Text("${theme.name} (${TerminalThemes.all.size} themes)")
}

// Pieces of the settings screen: the theme option icon, the font preview, the font size
// label and slider, and the cursor style buttons.
@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun ThemeOptionIcon(theme: TerminalTheme) {
    // A second name for ThemeSwatch, used as the trailing icon in ThemePreview.
    ThemeSwatch(theme)
}

@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun ColumnScope.SettingsFontPreview(
    settingsDelegate: State<AppSettings>,
    fontsVersionDelegate: MutableIntState,
    container: AppContainer,
) {
    val settings by settingsDelegate

    // A new fontsVersion re-resolves the family; failures fall back to monospace.
    val fontsVersion by fontsVersionDelegate
    // Keyed on both the font name and the version. runCatching means any error from resolving the
    // family shows the preview in plain monospace.
    val family =
        remember(settings.fontName, fontsVersion) {
            runCatching {
                TerminalFonts.fontFamily(container.dirs, settings.fontName)
            }.getOrElse { FontFamily.Monospace }
        }
    // The font name comes first, then a fixed sample prompt and command drawn in the resolved
    // family.
    Text(
        "${settings.fontName}  ·  ¢@π: ls -la",
        fontFamily = family,
    )
}

@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun FontSizeLabel(fontSizeDelegate: MutableFloatState) {
    val fontSize by fontSizeDelegate
    // toInt truncates, so 12.9 shows as 12, matching the value that will be saved on release.
    Text("Font size: ${fontSize.toInt()} pt")
}

@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun FontSizeSlider(
    fontSizeDelegate: MutableFloatState,
    update: ((AppSettings) -> AppSettings) -> Unit,
) {
    var fontSize by fontSizeDelegate
    // Dragging changes only the shared float state, so the label follows live; settings are
    // written once on release, truncated with toInt, so 12.9 is saved as 12. The range keeps
    // stored sizes within AppSettings.MIN_FONT_SIZE to MAX_FONT_SIZE.
    Slider(
        value = fontSize,
        onValueChange = { fontSize = it },
        valueRange = AppSettings.MIN_FONT_SIZE.toFloat()..AppSettings.MAX_FONT_SIZE.toFloat(),
        onValueChangeFinished = { update { it.copy(fontSizeSp = fontSize.toInt()) } },
    )
}

@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun SingleChoiceSegmentedButtonRowScope.CursorStyleButtons(
    update: ((AppSettings) -> AppSettings) -> Unit,
    settingsDelegate: State<AppSettings>,
) {
    val settings by settingsDelegate

    // One button for each CursorStyle, with the index setting its shape. A click writes the style
    // at once.
    CursorStyle.entries.forEachIndexed { i, style ->
        SegmentedButton(
            selected = settings.cursorStyle == style,
            onClick = { update { it.copy(cursorStyle = style) } },
            shape = SegmentedButtonDefaults.itemShape(i, CursorStyle.entries.size),
        ) {
            // The enum name is lower-cased with its first letter raised, in the same way as the
            // theme mode labels.
            Text(style.name.lowercase().replaceFirstChar { it.uppercase() })
        }
    }
}

// Composable rows and labels of the settings list, plus the small copy helpers that
// build updated settings from user input.
@Composable
private fun ChoiceRow(container: AppContainer, settings: State<AppSettings>) {
    // Full width, with the cursor style buttons filled in through choiceRowContent using this row
    // scope.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        choiceRowContent(container, settings, this)
    }
}

private fun setCursorBlink(container: AppContainer, value: Boolean) {
    // Copies the settings with only cursorBlink changed.
    updateSettings(container) { it.copy(cursorBlink = value) }
}

@Composable
private fun ScrollbackLinesText(settings: State<AppSettings>) {
    // Reads the stored count straight from the State, so the text changes once a new value is
    // saved.
    Text("${settings.value.scrollbackLines} lines (applies to new sessions)")
}

@Composable
private fun BellModeText(settings: State<AppSettings>) {
    // Uses the same bellLabel mapping as the Bell choice dialog.
    Text(settings.value.bellMode.bellLabel())
}

private fun setCopyOnSelect(container: AppContainer, value: Boolean) {
    updateSettings(container) { it.copy(copyOnSelect = value) }
}

private fun setPasteOnRightClick(container: AppContainer, value: Boolean) {
    updateSettings(container) { it.copy(rightClickPaste = value) }
}

@Composable
private fun WindowsShellText(settings: State<AppSettings>) {
    // The shell is probed on each recomposition of this text, because shellAvailable checks the
    // file system every time it is called.
    Text(
        settings.value.windowsShell.label +
            (if (shellAvailable(settings.value.windowsShell)) "" else " (not found)")
    )
}

// Shows the prompt as it will look, with a sample directory when that option is on.
@Composable
private fun PromptPreview(settings: State<AppSettings>) {
    // The sample directory is fixed text, added only when promptShowDirectory is on. It is drawn
    // in a fixed colour in monospace.
    Text(
        settings.value.promptText + (if (settings.value.promptShowDirectory) " C:\\Users\\you>" else ""),
        color = Color(0xFF7EE787),
        fontFamily = FontFamily.Monospace,
    )
}

private fun setPromptShowDirectory(container: AppContainer, value: Boolean) {
    updateSettings(container) { it.copy(promptShowDirectory = value) }
}

@Composable
private fun StartupFilePath(file: File) {
    Text(file.path, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

// Turning the PIN on asks for a new one; turning it off asks for the current one first.
private fun togglePinDialog(dialog: MutableState<SettingsDialog?>, enable: Boolean) {
    // enable true asks for a new PIN. enable false asks for the current one, or turns the lock off
    // at once if none is stored.
    dialog.value = if (enable) SettingsDialog.NewPin else SettingsDialog.CheckPin
}

@Composable
private fun TrustedHostsText(knownHosts: State<List<KnownHost>>) {
    // Counts every entry in the known hosts list, whatever host each one belongs to.
    Text("${knownHosts.value.size} trusted host key(s)")
}

private fun setTerminalTheme(container: AppContainer, name: String) {
    updateSettings(container) { it.copy(terminalTheme = name) }
}

private fun setFontFamilyName(container: AppContainer, name: String) {
    updateSettings(container) { it.copy(fontName = name) }
}

/**
 * Used after the custom font is deleted, so the setting does not keep naming a font that is gone.
 */
private fun withMonoFont(settings: AppSettings): AppSettings = settings.copy(fontName = TerminalFonts.DEFAULT)

/**
 * Example: 5000 becomes "5000 lines".
 */
private fun scrollbackLabel(lines: Int): String = "$lines lines"

private fun setScrollbackLines(container: AppContainer, lines: Int) {
    updateSettings(container) { it.copy(scrollbackLines = lines) }
}

private fun bellModeLabel(mode: BellMode): String = mode.bellLabel()

private fun setBellMode(container: AppContainer, mode: BellMode) {
    updateSettings(container) { it.copy(bellMode = mode) }
}

/**
 * Same rule as WindowsShellText: the base label, with " (not found)" added when the probe fails.
 */
private fun shellLabel(kind: LocalShellKind): String =
    kind.label + (if (shellAvailable(kind)) "" else " (not found)")

@Composable
private fun CloseDialogButton(dialog: MutableState<SettingsDialog?>) {
    // Clears the shared dialog slot itself rather than taking a dismiss callback.
    TextButton(onClick = { dialog.value = null }) { Text("Close") }
}

private fun onLocalShellChange(container: AppContainer, kind: LocalShellKind) =
    updateSettings(container) { it.copy(windowsShell = kind) }

private fun onPromptTextChange(container: AppContainer, text: String) =
    updateSettings(container) { it.copy(promptText = text) }

/**
 * Only the empty string is rejected; whitespace counts as filled. A null result means the field is
 * valid.
 */
private fun requiredField(value: String): String? = if (value.isEmpty()) "Required" else null

private fun onExportPassword(
    scope: CoroutineScope,
    exportPassword: MutableState<CharArray?>,
    container: AppContainer,
    password: CharArray,
    confirmed: Boolean,
) {
    // The array is kept in the shared state before the save picker opens.
    exportPassword.value = password
    // LocalDate prints in ISO form, so the suggested name looks like
    // nocap-backup-YYYY-MM-DD.ncbak.
    val target = chooseFileToSave("Save backup", "nocap-backup-${LocalDate.now()}.ncbak")
    // A cancelled save fills the array with spaces. Otherwise the same array goes to the export
    // coroutine.
    if (target == null) password.fill(' ') else scope.launch { exportBackupWithPassword(container, target, password) }
}

private fun onImportConfirm(
    scope: CoroutineScope,
    importFile: MutableState<File?>,
    container: AppContainer,
    password: CharArray,
    includeSettings: Boolean,
) {
    // Read before launching, because the dialog's dismiss clears the pending file right after this
    // returns; reading it inside the coroutine could find null.
    val file = importFileOf(importFile)
    scope.launch { importBackupWithPassword(container, file, password, includeSettings) }
}

private fun onNewPin(pinStore: PinStore, container: AppContainer, pin: CharArray) {
    // The PIN is stored before the flag turns on, so the App lock switch, which also needs isSet,
    // shows on after the update.
    pinStore.set(pin)
    // The array from the dialog is overwritten with spaces once it has been stored.
    pin.fill(' ')
    updateSettings(container) { it.copy(appLock = true) }
}

/**
 * Only the flag changes; any PIN clearing happens in the caller before this runs.
 */
private fun onDisablePin(container: AppContainer) = updateSettings(container) { it.copy(appLock = false) }

// The supporting line is left out entirely when subtitle is null; a click anywhere on the row
// flips the switch.
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Both the switch and a click anywhere on the row call onChange. The row passes the negation
    // of the checked value it was given.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) },
    )
}

/**
 * Each BellMode maps to its own fixed label, and the when covers every entry.
 */
private fun BellMode.bellLabel(): String = when (this) {
    BellMode.VIBRATE -> "System beep"
    BellMode.VISUAL -> "Visual flash"
    BellMode.OFF -> "Off"
}

/** True when [name] is a file in one of the non-blank directories listed on PATH. */
private fun onPath(name: String): Boolean {
    // An unset PATH becomes empty. Splitting that gives one blank entry, which is skipped, so the
    // result is false.
    val path = System.getenv("PATH") ?: ""
    // Blank entries between separators are skipped, so a PATH like "a;;b" on Windows checks only a
    // and b.
    return path.split(File.pathSeparator).any { it.isNotBlank() && File(it, name).isFile }
}

/**
 * POWERSHELL and CMD are reported present without any probe. The other kinds are checked on disk
 * at every call.
 */
fun shellAvailable(kind: LocalShellKind): Boolean = when (kind) {
    LocalShellKind.POWERSHELL, LocalShellKind.CMD -> true
    // PATH is checked first, then the PowerShell 7 folder under ProgramFiles.
    LocalShellKind.PWSH -> {
        onPath("pwsh.exe") ||
            File(System.getenv("ProgramFiles") ?: "", "PowerShell\\7\\pwsh.exe").isFile
    }
    // PATH is checked first, then System32 under SystemRoot.
    LocalShellKind.WSL -> onPath("wsl.exe") ||
        File(System.getenv("SystemRoot") ?: "", "System32\\wsl.exe").isFile
    // Three install roots are tried; a root whose variable is unset is null and skipped.
    // LOCALAPPDATA is probed under its Programs folder.
    LocalShellKind.GIT_BASH -> listOf(
        System.getenv("ProgramFiles"),
        System.getenv("ProgramFiles(x86)"),
        System.getenv("LOCALAPPDATA")?.let { "$it\\Programs" },
    ).any { base -> base != null && File(base, "Git\\bin\\bash.exe").isFile }
}

fun startupFile(container: AppContainer, kind: LocalShellKind): File {
    // installStartupFiles runs on every call, before a file is picked.
    val shells = container.sessions.shells
    shells.installStartupFiles()
    // PowerShell and pwsh share one file, and WSL and Git Bash share the bash file.
    return when (kind) {
        LocalShellKind.POWERSHELL, LocalShellKind.PWSH -> shells.powershellRc
        LocalShellKind.CMD -> shells.cmdRc
        LocalShellKind.WSL, LocalShellKind.GIT_BASH -> shells.bashRc
    }
}

/**
 * Opens a startup file in Notepad, creating it (and its parent directories) first
 * if it does not exist. Any failure is passed to [report].
 */
private fun openStartupFile(file: File, report: (String) -> Unit) {
    try {
        // Parent folders and an empty file are made first, so the editor always opens an existing
        // path.
        file.parentFile?.mkdirs()
        if (!file.exists()) file.createNewFile()
        // The process is started and not waited for. Errors while starting it are caught below.
        ProcessBuilder("notepad.exe", file.absolutePath).start()
    } catch (t: Throwable) {
        // Catches Throwable, so any failure becomes a message instead of reaching the click
        // handler.
        report("Cannot open ${file.name}: ${t.message}")
    }
}

/** The dialogs the settings screen shows, one at a time. */
private sealed interface SettingsDialog {
    data object Theme : SettingsDialog
    data object Font : SettingsDialog
    data object Scrollback : SettingsDialog
    data object Bell : SettingsDialog
    data object Shell : SettingsDialog
    data object Prompt : SettingsDialog
    /**
     * NewPin and CheckPin are chosen by togglePinDialog from the App lock switch.
     */
    data object NewPin : SettingsDialog
    data object CheckPin : SettingsDialog
    data object ExportBackup : SettingsDialog
    data object ImportBackup : SettingsDialog
    data object About : SettingsDialog
}

/**
 * The one write path used by the helpers outside SettingsScreen.
 */
private fun updateSettings(container: AppContainer, transform: (AppSettings) -> AppSettings) =
    container.settings.update(transform)

@Composable
private fun choiceRowContent(container: AppContainer, settings: State<AppSettings>, scope: SingleChoiceSegmentedButtonRowScope) {
    // Runs the cursor style buttons inside the row scope they need, with updateSettings as their
    // write callback.
    with(scope) { CursorStyleButtons({ updateSettings(container, it) }, settings) }
}

// The import dialog opens only once a file is picked, so the file is there while it shows.
private fun importFileOf(importFile: MutableState<File?>): File = checkNotNull(importFile.value)

/** Offers [options] as radio rows; picking one hands it on and closes the dialog. */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only button is Cancel. Choosing an option both hands it on and closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column {
                // A click on the whole row or on its radio button does the same thing: select,
                // then dismiss.
                options.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelect(option); onDismiss() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Marked selected by equality with the current value.
                        RadioButton(selected = option == selected, onClick = { onSelect(option); onDismiss() })
                        Text(label(option))
                    }
                }
            }
        },
    )
}

/**
 * Asks for a backup password. With [confirm] it is typed twice (a new backup); without, an
 * "Include settings" box is offered and its value handed on with the password.
 */
@Composable
private fun BackupPasswordDialog(
    title: String,
    confirmLabel: String,
    confirm: Boolean,
    onConfirm: (CharArray, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain strings held while the dialog is open. They become a fresh CharArray only on submit.
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var includeSettings by remember { mutableStateOf(false) }
    // Valid when the password is not empty and, in confirm mode, the repeat matches it. In the
    // other mode the repeat field is unused.
    val ok = requiredField(password) == null && (!confirm || repeat == password)
    // Enter in a field and the confirm button both go through this check, so nothing happens until
    // ok is true. onDismiss always follows onConfirm.
    val submit = { if (ok) { onConfirm(password.toCharArray(), if (confirm) repeat == password else includeSettings); onDismiss() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SecretTextField(password, { password = it }, "Password", takeFocus = true, onSubmit = submit)
                if (confirm) {
                    // The mismatch error appears only once something has been typed in the repeat
                    // field.
                    SecretTextField(repeat, { repeat = it }, "Confirm password",
                        error = if (repeat.isNotEmpty() && repeat != password) "The passwords don't match" else null, onSubmit = submit)
                } else {
                    // A click on the whole row toggles the checkbox, not just the box itself.
                    Row(Modifier.clickable { includeSettings = !includeSettings }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = includeSettings, onCheckedChange = { includeSettings = it })
                        Text("Include settings")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = submit, enabled = ok) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Asks for a new PIN twice; it is handed on once both match. */
@Composable
private fun NewPinDialog(onConfirm: (CharArray) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // Both fields must match and the first must not be empty; Enter and the button share this
    // check.
    val ok = requiredField(pin) == null && repeat == pin
    val submit = { if (ok) { onConfirm(pin.toCharArray()); onDismiss() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Set app lock PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SecretTextField(pin, { pin = it }, "New PIN", takeFocus = true, onSubmit = submit)
                SecretTextField(repeat, { repeat = it }, "Repeat PIN",
                    error = if (repeat.isNotEmpty() && repeat != pin) "The PINs don't match" else null, onSubmit = submit)
            }
        },
        confirmButton = { TextButton(onClick = submit, enabled = ok) { Text("Set PIN") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Asks for the current PIN; [onConfirmed] runs only when [check] accepts it. */
@Composable
private fun CheckPinDialog(check: (CharArray) -> Boolean, onConfirmed: () -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // A wrong PIN clears the field and shows the error. Typing again clears the error flag.
    val submit = { if (check(pin.toCharArray())) { onConfirmed(); onDismiss() } else { wrong = true; pin = "" } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Turn off app lock") },
        text = {
            SecretTextField(pin, { pin = it; wrong = false }, "Current PIN",
                error = if (wrong) "Wrong PIN" else null, takeFocus = true, onSubmit = submit)
        },
        confirmButton = { TextButton(onClick = submit, enabled = pin.isNotEmpty()) { Text("Turn off") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun ThemeDialog(selected: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // The select callback receives a theme and hands on only its name.
    val item = ThemeDialogItem(TerminalThemes.all, selected, { onSelect(it.name) }, onDismiss)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Terminal theme") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // One list entry for each theme, drawn by item with its index.
                items(TerminalThemes.all.size) { index -> item(this, index) }
            }
        },
    )
}

/** One theme in the picker: a sample line in its colours, its name and its swatch. */
@Composable
fun ThemePreview(theme: TerminalTheme, selected: Boolean, onClick: () -> Unit) {
    // The selected entry is tinted with primaryContainer, and the others stay transparent.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The sample is drawn in the theme's own background and foreground colours.
        Surface(shape = RoundedCornerShape(6.dp), color = Color(theme.background)) {
            Text("¢@π: ls", color = Color(theme.foreground), fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
        }
        Text(theme.name, modifier = Modifier.weight(1f))
        ThemeOptionIcon(theme)
    }
}

@Composable
private fun ThemeSwatch(theme: TerminalTheme) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Three dots: the background, the foreground and the entry at index 4 of the ansi colour
        // array.
        ColorDot(Color(theme.background)); ColorDot(Color(theme.foreground)); ColorDot(Color(theme.ansi[4]))
    }
}

/** Lists TerminalFonts' names with previews; imports a font file and deletes the custom one. */
@Composable
private fun FontDialog(
    dirs: AppDirs,
    selected: String,
    fontsVersion: Int,
    onSelect: (String) -> Unit,
    onImport: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Reread when fontsVersion changes, so an imported or deleted font shows at once.
    val names = remember(fontsVersion) { TerminalFonts.names(dirs) }
    // Built from the current names and the version, so the entries refresh together with the list.
    val item = FontItemContent(names, fontsVersion, selected, onSelect, onDismiss, dirs)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Terminal font") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // One lazy entry for each font name.
                items(names.size) { index -> item(this, index) }
            }
        },
        confirmButton = { TextButton(onClick = onImport) { Text("Import font…") } },
        dismissButton = {
            Row {
                // Delete is offered only while a custom font is present in the name list.
                if (TerminalFonts.CUSTOM in names) TextButton(onClick = onDelete) { Text("Delete custom font") }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        },
    )
}
