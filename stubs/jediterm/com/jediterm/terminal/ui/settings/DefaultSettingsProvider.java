// Stand-in for JediTerm's DefaultSettingsProvider in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.ui.settings;

import com.jediterm.core.Color;
import com.jediterm.terminal.HyperlinkStyle;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.model.TerminalTypeAheadSettings;
import com.jediterm.terminal.ui.TerminalActionPresentation;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import javax.swing.KeyStroke;

/** Plain defaults: black on white, a monospaced font, Ctrl+Shift keys for the actions. */
public class DefaultSettingsProvider implements SettingsProvider {
    private static final int[] PALETTE = {
        0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
        0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF,
    };
    private static final int CTRL_SHIFT = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;

    /**
     * Both lookups read the same fixed 16-entry table, so any index above 15 throws
     * ArrayIndexOutOfBoundsException, whereas JediTerm's provider picks its palette by platform.
     */
    @Override
    public ColorPalette getTerminalColorPalette() {
        return new ColorPalette() {
            @Override
            public Color getForegroundByColorIndex(int colorIndex) {
                return new Color(PALETTE[colorIndex]);
            }

            @Override
            public Color getBackgroundByColorIndex(int colorIndex) {
                return new Color(PALETTE[colorIndex]);
            }
        };
    }

    @Override
    public TerminalColor getDefaultForeground() {
        return new TerminalColor(0);
    }

    @Override
    public TerminalColor getDefaultBackground() {
        return new TerminalColor(15);
    }

    @Override
    public TextStyle getDefaultStyle() {
        return new TextStyle(getDefaultForeground(), getDefaultBackground());
    }

    @Override
    public TextStyle getSelectionColor() {
        return new TextStyle(new TerminalColor(15), new TerminalColor(4));
    }

    @Override
    public boolean useInverseSelectionColor() {
        return false;
    }

    @Override
    public TextStyle getFoundPatternColor() {
        return new TextStyle(new TerminalColor(0), new TerminalColor(11));
    }

    @Override
    public TextStyle getHyperlinkColor() {
        return new TextStyle(new TerminalColor(4), null);
    }

    @Override
    public HyperlinkStyle.HighlightMode getHyperlinkHighlightingMode() {
        return HyperlinkStyle.HighlightMode.HOVER;
    }

    @Override
    public Font getTerminalFont() {
        return new Font(Font.MONOSPACED, Font.PLAIN, Math.round(getTerminalFontSize()));
    }

    @Override
    public float getTerminalFontSize() {
        return 14;
    }

    @Override
    public boolean copyOnSelect() {
        return false;
    }

    @Override
    public boolean audibleBell() {
        return true;
    }

    @Override
    public int caretBlinkingMs() {
        return 500;
    }

    @Override
    public int getBufferMaxLinesCount() {
        return 5000;
    }

    @Override
    public int maxRefreshRate() {
        return 50;
    }

    @Override
    public boolean altSendsEscape() {
        return true;
    }

    @Override
    public boolean ambiguousCharsAreDoubleWidth() {
        return false;
    }

    @Override
    public TerminalTypeAheadSettings getTypeAheadSettings() {
        return new TerminalTypeAheadSettings(false, 100_000_000L, null);
    }

    /**
     * Ctrl+Shift is used on every platform in this stub, while JediTerm's provider switches these
     * keys to Meta-based ones on macOS.
     */
    @Override
    public TerminalActionPresentation getCopyActionPresentation() {
        return new TerminalActionPresentation("Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, CTRL_SHIFT));
    }

    @Override
    public TerminalActionPresentation getPasteActionPresentation() {
        return new TerminalActionPresentation("Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, CTRL_SHIFT));
    }

    @Override
    public TerminalActionPresentation getSelectAllActionPresentation() {
        return new TerminalActionPresentation("Select all", KeyStroke.getKeyStroke(KeyEvent.VK_A, CTRL_SHIFT));
    }

    @Override
    public TerminalActionPresentation getFindActionPresentation() {
        return new TerminalActionPresentation("Find", KeyStroke.getKeyStroke(KeyEvent.VK_F, CTRL_SHIFT));
    }

    /**
     * No keystroke is bound here, unlike JediTerm, which binds Ctrl+L (Meta+K on macOS) to
     * clearing the buffer.
     */
    @Override
    public TerminalActionPresentation getClearBufferActionPresentation() {
        return new TerminalActionPresentation("Clear", List.of());
    }

    @Override
    public TerminalActionPresentation getOpenUrlActionPresentation() {
        return new TerminalActionPresentation("Open as URL", List.of());
    }

    @Override
    public TerminalActionPresentation getLineUpActionPresentation() {
        return new TerminalActionPresentation("Line up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, CTRL_SHIFT));
    }

    @Override
    public TerminalActionPresentation getLineDownActionPresentation() {
        return new TerminalActionPresentation("Line down", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, CTRL_SHIFT));
    }
}
