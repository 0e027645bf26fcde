// Stand-in for JediTerm's TerminalColor in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal;

import com.jediterm.core.Color;
import com.jediterm.terminal.emulator.ColorPalette;
import java.util.function.Supplier;

/** A colour given either by a supplier (read each time it is drawn) or by a palette index. */
public final class TerminalColor {
    private final Supplier<Color> supplier;
    private final int index;

    public TerminalColor(Supplier<Color> supplier) {
        this.supplier = supplier;
        this.index = -1;
    }

    public TerminalColor(int index) {
        this.supplier = null;
        this.index = index;
    }

    public Color toColor(ColorPalette palette, boolean foreground) {
        if (supplier != null) return supplier.get();
        return foreground ? palette.getForegroundByColorIndex(index) : palette.getBackgroundByColorIndex(index);
    }
}
