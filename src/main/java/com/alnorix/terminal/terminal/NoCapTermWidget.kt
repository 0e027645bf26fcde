package com.alnorix.terminal.terminal

import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.JediTermWidget
import com.jediterm.terminal.ui.TerminalPanel
import com.jediterm.terminal.ui.settings.SettingsProvider
import java.awt.Color
import javax.swing.JScrollBar

/**
 * A `JediTermWidget` using NoCap's terminal panel, slim scroll bar and
 * settings provider.
 */
class NoCapTermWidget(
    val provider: NoCapSettingsProvider,
    columns: Int = 80,
    rows: Int = 24,
) : JediTermWidget(columns, rows, provider) {

    /**
     * The cast holds because createTerminalPanel always builds a NoCapTerminalPanel.
     */
    val panel: NoCapTerminalPanel
        get() = terminalPanel as NoCapTerminalPanel

    init {
        background = Color(provider.theme.background)
        panel.setDefaultCursorShape(provider.getCursorShape())
    }

    /**
     * Uses the passed `settingsProvider` rather than `provider`, so it does not depend on when the base
     * class calls it relative to this class's own initialisation.
     */
    override fun createTerminalPanel(
        settingsProvider: SettingsProvider,
        styleState: StyleState,
        buffer: TerminalTextBuffer,
    ): TerminalPanel = NoCapTerminalPanel(settingsProvider as NoCapSettingsProvider, buffer, styleState)

    /**
     * The lambda reads the buffer each time it runs, so a SessionConnector sees the current
     * alternate-screen state. Other connectors are left untouched.
     */
    override fun setTtyConnector(ttyConnector: TtyConnector) {
        super.setTtyConnector(ttyConnector)
        (ttyConnector as? SessionConnector)?.isAlternateScreen = { terminalTextBuffer.isUsingAlternateBuffer }
    }

    /**
     * Takes `mySettingsProvider` from the base class, like createTerminalPanel, rather than
     * `provider`.
     */
    override fun createScrollBar(): JScrollBar =
        JScrollBar().apply { setUI(SlimScrollBarUI(mySettingsProvider as NoCapSettingsProvider)) }

    /** Opens the built-in find field. */
    fun showFind() {
        actions.firstOrNull { it.name == "Find" }?.actionPerformed(null)
    }

    /** Re-applies theme, cursor, and (on font change) cell sizing. */
    fun applySettings(fontChanged: Boolean) {
        // Theme and cursor are always re-applied, but cell sizes are re-derived only when the font
        // changed.
        panel.setDefaultCursorShape(provider.getCursorShape())
        if (fontChanged) panel.applyFont()
        background = Color(provider.theme.background)
        panel.repaint()
        repaint()
    }
}
