// Stand-in for JediTerm's CursorShape in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal;

public enum CursorShape {
    BLINK_BLOCK, STEADY_BLOCK, BLINK_UNDERLINE, STEADY_UNDERLINE, BLINK_VERTICAL_BAR, STEADY_VERTICAL_BAR;

    public boolean isBlinking() {
        return this == BLINK_BLOCK || this == BLINK_UNDERLINE || this == BLINK_VERTICAL_BAR;
    }
}
