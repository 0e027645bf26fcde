package com.alnorix.terminal.terminal

import com.jediterm.terminal.TerminalCopyPasteHandler
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.model.SelectionUtil
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalTextBuffer
import com.jediterm.terminal.ui.TerminalPanel
import com.alnorix.terminal.data.BellMode
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * The terminal panel with NoCap's behavior patches layered on the stock one:
 *  - paste through `LfPasteHandler`,
 *  - glyph font fallback via `TerminalFonts`,
 *  - right-click copy/paste or a context-menu hook,
 *  - bell discipline (none / vibrate / visual flash),
 *  - bracketed-paste state and explicit copy/paste actions by name.
 */
class NoCapTerminalPanel(
    private val provider: NoCapSettingsProvider,
    buffer: TerminalTextBuffer,
    styleState: StyleState,
) : TerminalPanel(provider, buffer, styleState) {

    /** Invoked on right-click when right-click paste is off or Shift/Ctrl is held. */
    var onContextMenu: ((Point) -> Unit)? = null

    /**
     * Only touched on the event thread: `beep` sets it via invokeLater, and Swing Timer callbacks
     * run there too.
     */
    private var flashing = false
    /**
     * One-shot timer. A bell during a flash restarts it, extending the flash instead of stacking
     * flashes.
     */
    private val flashTimer = Timer(BELL_FLASH_MS) {
        flashing = false
        repaint()
    }.apply { isRepeats = false }

    override fun createCopyPasteHandler(): TerminalCopyPasteHandler =
        LfPasteHandler(super.createCopyPasteHandler())

    override fun getFontToDisplay(text: CharArray, start: Int, end: Int, style: TextStyle): Font {
        val base = super.getFontToDisplay(text, start, end, style)
        return TerminalFonts.withFallback(base, text, start, end)
    }

    // ---- bracketed-paste ----

    @Volatile
    var bracketedPaste: Boolean = false
        private set

    override fun setBracketedPasteMode(enabled: Boolean) {
        bracketedPaste = enabled
        super.setBracketedPasteMode(enabled)
    }

    // ---- right-click ----

    override fun processMouseEvent(e: MouseEvent) {
        // Right-button events never reach the stock handling: presses are
        // swallowed and only the release acts.
        if (e.button == MouseEvent.BUTTON3 && !isRemoteMouseAction(e)) {
            // Presses are swallowed so the stock press handling never runs for the right button.
            if (e.id != MouseEvent.MOUSE_RELEASED) return   // only the release opens the menu
            requestFocusInWindow()
            // Shift/Ctrl always open the menu instead of copy/paste.
            val plain = !e.isShiftDown && !e.isControlDown
            if (provider.current.rightClickPaste && plain) {
                // With a selection, right-click copies it; with none, it pastes.
                if (getSelection() != null) copySelection() else runAction("Paste")
            } else {
                onContextMenu?.invoke(e.point)
            }
            return
        }
        super.processMouseEvent(e)
    }

    // ---- fonts ----

    /** Re-derives cell dimensions after a known-size font change. */
    fun applyFont() = reinitFontAndResize()

    // ---- bell ----

    override fun beep() {
        when (provider.current.bellMode) {
            BellMode.VIBRATE -> Toolkit.getDefaultToolkit().beep()
            // The bell may ring off the event thread, so the flag, repaint and timer restart are
            // moved onto it.
            BellMode.VISUAL -> SwingUtilities.invokeLater {
                flashing = true
                repaint()
                flashTimer.restart()
            }
            BellMode.OFF -> Unit
        }
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (flashing) {
            // Paints on a copy so the 25 % composite and colour do not leak into later painting.
            val g2 = g.create() as Graphics2D
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f)
            g2.color = Color(provider.theme.foreground)
            g2.fillRect(0, 0, width, height)
            g2.dispose()
        }
    }

    // ---- run the stock actions by name, no chords ----

    fun runAction(name: String): Boolean =
        actions.firstOrNull { it.name == name }?.actionPerformed(null) ?: false

    fun copySelection() {
        // Copy gets a synthetic Ctrl+C press event instead of the null that runAction passes.
        val ctrl = KeyEvent(this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c')
        actions.firstOrNull { it.name == "Copy" }?.actionPerformed(ctrl)
    }

    /** Full scrollback + visible screen as text. */
    fun allText(): String {
        val buffer = terminalTextBuffer
        // Locked so the history and screen line counts match the text that is read.
        buffer.lock()
        try {
            // History rows have negative indices, so this starts at the oldest scrollback line.
            // For example, 500 history lines give row -500.
            val start = com.jediterm.core.compatibility.Point(0, -buffer.historyLinesCount)
            val end = com.jediterm.core.compatibility.Point(
                buffer.width,
                buffer.screenLinesCount,
            )
            // Trailing whitespace is trimmed and exactly one newline is appended. An all-blank
            // buffer yields "\n".
            return SelectionUtil.getSelectionText(start, end, buffer)
                .trimEnd() + "\n"
        } finally {
            buffer.unlock()
        }
    }

    private companion object {
        const val BELL_FLASH_MS = 150
    }
}
