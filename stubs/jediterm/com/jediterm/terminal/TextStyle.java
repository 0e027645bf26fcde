// Stand-in for JediTerm's TextStyle in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal;

/** A foreground and a background colour; the background may be null (then the default one shows). */
public final class TextStyle {
    private final TerminalColor foreground;
    private final TerminalColor background;

    public TextStyle(TerminalColor foreground, TerminalColor background) {
        this.foreground = foreground;
        this.background = background;
    }

    public TerminalColor getForeground() {
        return foreground;
    }

    public TerminalColor getBackground() {
        return background;
    }
}
