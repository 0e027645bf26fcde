package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.UiThemeMode
import com.alnorix.terminal.ui.components.chooseFileToOpen
import com.alnorix.terminal.ui.theme.Accent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun importFont(scope: CoroutineScope, container: AppContainer, fontsVersion: MutableIntState) {
    // The chooser runs before any coroutine starts. If nothing is picked, it returns null and the
    // function ends without launching.
    val file = chooseFileToOpen("Import a font", listOf("ttf", "otf")) ?: return
    scope.launch {
        val result = withContext(Dispatchers.IO) { installFontResult(container, file) }
        if (result.isSuccess) {
            // Bump the fonts version after a successful install
            setFontsVersion(fontsVersion, fontsVersionValue(fontsVersion) + 1)
            updateSettings(container) { it.copy(appFontFile = "Custom font") }
        }
        val error = result.exceptionOrNull()
        // A failure with no message falls back to "Not a valid font file"; a null exception means
        // success and shows "Font installed".
        container.showMessage(if (error == null) "Font installed" else error.message ?: "Not a valid font file")
    }
}

@Composable
private fun themeModeSection(container: AppContainer, settings: State<AppSettings>) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        UiThemeMode.entries.forEachIndexed { index, mode ->
            val selected = currentSettings(settings).uiThemeMode == mode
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

private fun AppSettings.accentCopy(accent: Accent) =
    copy(accent = accent.name)

private fun accentSelect(accent: Accent, container: AppContainer) =
    updateSettings(container) { it.accentCopy(accent) }
