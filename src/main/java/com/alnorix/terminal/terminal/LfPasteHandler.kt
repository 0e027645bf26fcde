package com.alnorix.terminal.terminal

import com.jediterm.terminal.TerminalCopyPasteHandler

/**
 * Converts pasted line endings (CRLF and lone CR) to LF (\n) before they
 * reach the terminal.
 */
internal class LfPasteHandler(
    private val clipboard: TerminalCopyPasteHandler,
) : TerminalCopyPasteHandler {
    /**
     * CRLF must be replaced before lone CR, or "\r\n" would become two newlines. Example:
     * "a\r\nb\rc" becomes "a\nb\nc".
     */
    override fun getContents(useSystemSelectionClipboardIfAvailable: Boolean): String? =
        clipboard.getContents(useSystemSelectionClipboardIfAvailable)
            ?.replace("\r\n", "\n")
            ?.replace('\r', '\n')

    override fun setContents(text: String, useSystemSelectionClipboardIfAvailable: Boolean) {
        clipboard.setContents(text, useSystemSelectionClipboardIfAvailable)
    }
}
