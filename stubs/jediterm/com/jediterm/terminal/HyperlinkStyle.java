// Stand-in for JediTerm's HyperlinkStyle in this project's stubs (written from the callers, not the real library).
// The stand-in finds no links; only the setting's type is here.
package com.jediterm.terminal;

public final class HyperlinkStyle {
    private HyperlinkStyle() {
    }

    public enum HighlightMode {
        HOVER
    }
}
