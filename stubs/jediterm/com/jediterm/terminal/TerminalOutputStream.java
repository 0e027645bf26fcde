// Stand-in for JediTerm's TerminalOutputStream in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal;

/** Sends text to the session as if typed; userInput also scrolls the view back to the bottom. */
public interface TerminalOutputStream {
    void sendString(String string, boolean userInput);
}
