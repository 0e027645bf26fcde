package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Ctrl+S saves the editor text when it has changed; the key press is consumed
 * either way.
 */
internal class SaveShortcutHandler(
    private val changed: Boolean,
    private val onSave: (String) -> Unit,
    private val text: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down counts, so one press saves once and not again on key-up.
        if (e.type == KeyEventType.KeyDown && e.isCtrlPressed && e.key == Key.S) {
            if (changed) onSave(text.value)
            // Consumed even when unchanged, so Ctrl+S never reaches other handlers.
            return true
        }
        return false
    }
}
