package com.alnorix.terminal.terminal

import com.jediterm.terminal.ui.TerminalAction
import com.jediterm.terminal.ui.TerminalActionPresentation
import com.jediterm.terminal.ui.TerminalActionProvider
import javax.swing.KeyStroke

/**
 * Bridges the shortcut bindings into the terminal panel.
 * Supports keystrokes bound directly to terminal shortcuts
 */
class ShortcutActions(
    private val shortcuts: List<Pair<List<KeyStroke>, () -> Boolean>>,
) : TerminalActionProvider {

    private var next: TerminalActionProvider? = null

    /**
     * Names follow list position ("shortcut-0", "shortcut-1", …). Each action returns its
     * binding's Boolean result.
     */
    override fun getActions(): List<TerminalAction> =
        shortcuts.mapIndexed { index, (keys, run) ->
            TerminalAction(TerminalActionPresentation("shortcut-$index", keys)) { run() }
                .withHidden(true) // invisible to the context menu
        }

    /**
     * Allows another provider to be chained after these shortcuts.
     */
    override fun getNextProvider(): TerminalActionProvider? = next

    override fun setNextProvider(provider: TerminalActionProvider?) {
        next = provider
    }
}
