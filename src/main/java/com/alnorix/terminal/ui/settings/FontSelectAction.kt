/*
 * Click action that passes name to onSelect, then calls onDismiss, in that order.
 */
package com.alnorix.terminal.ui.settings

private class FontSelectAction(
    private val onSelect: (String) -> Unit,
    private val name: String,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(name)
        onDismiss()
    }
}
