package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.terminal.TerminalTheme
import com.alnorix.terminal.terminal.TerminalThemes
import com.alnorix.terminal.ui.theme.Accents

// Row of accent colour circles; the selected one is drawn larger with a dot in its centre.
@Composable
private fun AccentSelectorRow(container: AppContainer, settings: State<AppSettings>) {
    // Reading through the State delegate recomposes the row whenever settings change.
    val s by settings
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection is matched by accent name, so a stored accentColor that matches no entry
        // leaves every circle unselected.
        Accents.all.forEach { accent ->
            val selected = accent.name == s.accentColor
            // Clip comes before background and clickable, so the fill and press ripple stay inside
            // the circle; the selected circle grows from 28 to 34 dp.
            Box(
                modifier = Modifier
                    .size(if (selected) 34.dp else 28.dp)
                    .clip(CircleShape).background(accent.dark)
                    .clickable { container.settings.setAccentColor(accent.name) },
                contentAlignment = Alignment.Center
            ) {
                if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(accent.onDark))
            }
        }
    }
}

@Composable
private fun ThemeNameText(theme: TerminalTheme) {
    // The count is the total of all themes, not anything specific to this one.
    Text("${theme.name} (${TerminalThemes.all.size} themes)")
}
