// Stand-in for JediTerm's TerminalCopyPasteHandler in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal;

public interface TerminalCopyPasteHandler {
    String getContents(boolean useSystemSelectionClipboardIfAvailable);

    void setContents(String text, boolean useSystemSelectionClipboardIfAvailable);
}
