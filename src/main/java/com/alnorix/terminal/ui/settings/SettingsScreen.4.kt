package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.CursorStyle
import com.alnorix.terminal.terminal.TerminalFonts
import com.alnorix.terminal.terminal.TerminalTheme

// Pieces of the settings screen: the theme option icon, the font preview, the font size
// label and slider, and the cursor style buttons.
@OptIn(
    ExperimentalMaterial3Api::class,
)
@Composable
private fun ThemeOptionIcon(theme: TerminalTheme) {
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
    val family =
        remember(settings.fontName, fontsVersion) {
            // Any exception while loading the font is caught here, not only a missing file.
            runCatching {
                TerminalFonts.fontFamily(container.dirs, settings.fontName)
            }.getOrElse { FontFamily.Monospace }
        }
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
    // Truncates like the slider's save, so the label shows the size that will be stored.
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
    // stored sizes within 6 to 40.
    Slider(
        value = fontSize,
        onValueChange = { fontSize = it },
        valueRange = 6f..40f,
        onValueChangeFinished = { update { it.copy(fontSize = fontSize.toInt()) } },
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

    // Buttons follow the enum's declaration order; passing index and count lets itemShape round
    // only the outer ends of the row.
    CursorStyle.entries.forEachIndexed { i, style ->
        SegmentedButton(
            selected = settings.cursorStyle == style,
            onClick = { update { it.copy(cursorStyle = style) } },
            shape = SegmentedButtonDefaults.itemShape(i, CursorStyle.entries.size),
        ) {
            // An entry named BLOCK is shown as "Block".
            Text(style.name.lowercase().replaceFirstChar { it.uppercase() })
        }
    }
}
