/*
 * Click action that sends only the theme's name to onSelect, then calls onDismiss afterwards.
 */
package com.alnorix.terminal.ui.settings

import com.alnorix.terminal.terminal.TerminalTheme

private class ThemeSelectAction(
    private val onSelect: (String) -> Unit,
    private val theme: TerminalTheme,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(theme.name)
        onDismiss()
    }
}
