package com.alnorix.terminal.ui.terminal

import com.alnorix.terminal.terminal.TerminalTab

/** Modal dialogs the terminal screen can raise. */
internal sealed interface TerminalDialog {
    data object QuickConnect : TerminalDialog
    data object Snippets : TerminalDialog
    /**
     * Only Forwards carries a tab, naming the session whose forwards it shows.
     */
    data class Forwards(val tab: TerminalTab) : TerminalDialog
}
