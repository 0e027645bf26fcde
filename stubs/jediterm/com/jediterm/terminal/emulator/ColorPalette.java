// Stand-in for JediTerm's ColorPalette in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.emulator;

import com.jediterm.core.Color;

/** The 16 indexed colours. */
public abstract class ColorPalette {
    public abstract Color getForegroundByColorIndex(int colorIndex);

    public abstract Color getBackgroundByColorIndex(int colorIndex);
}
