package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alnorix.terminal.terminal.TerminalTheme

/**
 * Lambda-backed [LazyItemScope] content for the themes [ThemeDialog] picker.
 *
 * Shows a [ThemePreview] for the theme at the given index; clicking it selects
 * the theme and dismisses the dialog.
 */
class ThemeDialogItem(
    private val items: List<TerminalTheme>,
    private val selected: String,
    private val onSelect: (TerminalTheme) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val theme = items[index]
        // Selection is matched by name, so every theme sharing that name shows as selected.
        val isSelected = theme.name == selected
        // Remembered so the click handler stays stable across recompositions.
        val onClick =
            remember(onSelect, theme, onDismiss) {
                {
                    // Select first, then dismiss, so the choice is reported before the dialog
                    // closes.
                    onSelect(theme)
                    onDismiss()
                }
            }
        ThemePreview(theme, isSelected, onClick)
    }
}
