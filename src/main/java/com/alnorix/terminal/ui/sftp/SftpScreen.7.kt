package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.ui.theme.monoStyle

/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
@Composable
private fun menuItemIcon(icon: ImageVector) =
    Icon(icon, contentDescription = null)

/**
 * Body of the in-app text editor: a status row with Save and Close buttons,
 * followed by a scrollable monospace editing area.
 */
@Composable
private fun textEditorContent(
    text: MutableState<String>,
    modified: Boolean,
    onSave: (String) -> Unit,
    confirmDiscard: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Closing with unsaved changes asks for confirmation first.
    fun requestClose() {
        if (modified) confirmDiscard.value = true else onClose()
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 makes the status label take the leftover width, which pushes both buttons
            // to the end of the row.
            Text(
                if (modified) "Modified" else "Saved",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
            )
            // Save is enabled only while there are unsaved changes, and it passes the buffer's
            // contents at the moment of the click.
            TextButton(onClick = { onSave(text.value) }, enabled = modified) { Text("Save (encrypt + upload)", style = MaterialTheme.typography.labelSmall) }
            TextButton(onClick = ::requestClose) { Text("Close", style = MaterialTheme.typography.labelSmall) }
        }
        HorizontalDivider()
        // Horizontal scrolling gives the field unbounded width, so long lines stay on one line and
        // scroll instead of wrapping. Padding comes after both scrolls, so it scrolls with the
        // text.
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            textStyle = monoStyle.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
        )
    }
}
