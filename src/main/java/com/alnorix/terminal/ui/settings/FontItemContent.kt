/*
 * Draws one row of a font picker: the font name as a small label, then a sample line drawn in that
 * font. The row gets a highlighted background when the name equals selected. Tapping it calls
 * onSelect with the name, then onDismiss.
 */
package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.terminal.TerminalFonts

class FontItemContent(
    private val items: List<String>,
    private val fontsVersion: Int,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val dirs: AppDirs,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass indices from this same list.
        val name = items[index]
        // Fonts that fail to load are previewed in the default monospace family.
        val family = remember(name, fontsVersion) {
            // Any exception from loading is caught here. The result is remembered by name and
            // fontsVersion, so raising fontsVersion reloads the font.
            runCatching { TerminalFonts.fontFamily(dirs, name) }
                .getOrDefault(FontFamily.Monospace)
        }
        // Clip comes before background so the highlight has rounded corners, and clickable comes
        // before padding so the padded area also takes taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (name == selected) MaterialTheme.colorScheme.primaryContainer
                    else Color.Transparent
                )
                .clickable { onSelect(name); onDismiss() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                text = name,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A fixed sample with lookalike characters such as 0, O, 1, l and I, drawn in the
            // loaded family.
            Text(
                text = "¢@π: git log | grep 0O1lI {}",
                fontFamily = family,
                fontSize = 16.sp,
            )
        }
    }
}
