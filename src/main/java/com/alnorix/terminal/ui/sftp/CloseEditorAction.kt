package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.MutableState

/** Close the text editor, asking first if there are unsaved edits. */
internal class CloseEditorAction(
    private val changed: Boolean,
    private val onClose: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With unsaved edits, only the confirm flag is set and onClose is not called.
        if (changed) {
            confirmDiscard.value = true
        } else {
            onClose()
        }
    }
}
