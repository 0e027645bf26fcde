// Stand-in for JediTerm's SettingsProvider in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.HyperlinkStyle;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.model.TerminalTypeAheadSettings;
import com.jediterm.terminal.ui.TerminalActionPresentation;
import java.awt.Font;

/** What the terminal widget asks of its settings; all read each time they are used. */
public interface SettingsProvider {
    /**
     * Every getter is declared directly here, whereas JediTerm's SettingsProvider gathers them by
     * extending its user and system settings interfaces.
     */
    ColorPalette getTerminalColorPalette();

    TerminalColor getDefaultForeground();

    TerminalColor getDefaultBackground();

    TextStyle getDefaultStyle();

    TextStyle getSelectionColor();

    boolean useInverseSelectionColor();

    TextStyle getFoundPatternColor();

    TextStyle getHyperlinkColor();

    HyperlinkStyle.HighlightMode getHyperlinkHighlightingMode();

    Font getTerminalFont();

    float getTerminalFontSize();

    boolean copyOnSelect();

    boolean audibleBell();

    int caretBlinkingMs();

    int getBufferMaxLinesCount();

    int maxRefreshRate();

    boolean altSendsEscape();

    boolean ambiguousCharsAreDoubleWidth();

    TerminalTypeAheadSettings getTypeAheadSettings();

    TerminalActionPresentation getCopyActionPresentation();

    TerminalActionPresentation getPasteActionPresentation();

    TerminalActionPresentation getSelectAllActionPresentation();

    TerminalActionPresentation getFindActionPresentation();

    TerminalActionPresentation getClearBufferActionPresentation();

    TerminalActionPresentation getOpenUrlActionPresentation();

    TerminalActionPresentation getLineUpActionPresentation();

    TerminalActionPresentation getLineDownActionPresentation();
}
