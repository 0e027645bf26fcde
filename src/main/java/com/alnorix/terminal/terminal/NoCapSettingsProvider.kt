/*
 * Supplies terminal appearance and behavior settings by reading the app settings through the
 * `settings` lambda on every call, so changes show up in terminals that are already open. Colors
 * are `TerminalColor` lambdas that read `theme` when they are resolved, and `theme` is rebuilt
 * only when the resolved theme name changes. The font is cached by name and size under a lock. The
 * companion builds the key strokes for the action shortcuts and blends two ARGB colors for the
 * selection background.
 */
package com.alnorix.terminal.terminal

import com.jediterm.core.Color
import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.HyperlinkStyle
import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.model.TerminalTypeAheadSettings
import com.jediterm.terminal.ui.TerminalActionPresentation
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.BellMode
import com.alnorix.terminal.data.CursorStyle
import java.awt.Font
import java.awt.event.KeyEvent
import java.util.concurrent.TimeUnit
import javax.swing.KeyStroke

/**
 * Settings provider backed *live* by the app settings.
 *
 * Every getter reads [settings]/[theme] at call time, so theme/font/cursor
 * changes apply to open terminals immediately.
 *
 * @param themeOverride when non-empty, pins this provider to a named theme
 * regardless of the global setting.
 */
class NoCapSettingsProvider(
    private val dirs: AppDirs,
    private val settings: () -> AppSettings,
    private val themeOverride: String = "",
) : DefaultSettingsProvider() {

    /**
     * Invokes the lambda on each access, so two reads inside one method can return different
     * snapshots.
     */
    val current: AppSettings get() = settings()

    // Theme resolves from the global setting (or a per-provider override) and is
    // cached by name.
    val theme: TerminalTheme
        get() {
            // An empty `themeOverride` falls back to the global `terminalTheme`.
            val name = themeOverride.ifEmpty { current.terminalTheme }
            val cached = themeCache
            // The cache is compared by name only; a miss replaces the `@Volatile` field so other
            // threads see the new theme.
            if (cached.name == name) return cached
            val fresh = TerminalThemes.byName(name)
            themeCache = fresh
            return fresh
        }
    @Volatile private var themeCache: TerminalTheme = TerminalThemes.byName(
        themeOverride.ifEmpty { current.terminalTheme },
    )

    // Cached by font name and size.
    private var fontKey: Pair<String, Int>? = null
    private var font: Font? = null

    private val palette = object : ColorPalette() {
        // Both foreground and background read the same `theme.ansi` entry, so an index resolves to
        // one color either way.
        override fun getForegroundByColorIndex(colorIndex: Int) = Color(theme.ansi[colorIndex])

        override fun getBackgroundByColorIndex(colorIndex: Int) = Color(theme.ansi[colorIndex])
    }

    private val foregroundColor = TerminalColor { Color(theme.foreground) }

    private val backgroundColor = TerminalColor { Color(theme.background) }

    // Selection background blends the theme's foreground into its background.
    private val selectionBackground = TerminalColor {
        // Each RGB channel is 0.35 × foreground + 0.65 × background; for example, a 0xFFFFFF
        // foreground over a 0x000000 background gives 255 × 0.35 = 89.25, truncated to 89 (0x59),
        // so the result is 0xFF595959.
        Color(blend(theme.foreground, theme.background, 0.35f))
    }

    override fun getTerminalColorPalette(): ColorPalette = palette

    override fun getDefaultForeground(): TerminalColor = foregroundColor

    override fun getDefaultBackground(): TerminalColor = backgroundColor

    override fun getDefaultStyle(): TextStyle =
        TextStyle(foregroundColor, backgroundColor)

    override fun getSelectionColor(): TextStyle =
        TextStyle(foregroundColor, selectionBackground)

    override fun useInverseSelectionColor(): Boolean = false

    /**
     * Matches are drawn in the theme background color over `ansi[11]`.
     */
    override fun getFoundPatternColor(): TextStyle =
        TextStyle(backgroundColor, TerminalColor { Color(theme.ansi[11]) })

    /**
     * Hyperlinks use `ansi[12]` over the theme background.
     */
    override fun getHyperlinkColor(): TextStyle =
        TextStyle(TerminalColor { Color(theme.ansi[12]) }, backgroundColor)

    override fun getHyperlinkHighlightingMode(): HyperlinkStyle.HighlightMode =
        HyperlinkStyle.HighlightMode.HOVER

    @Synchronized
    override fun getTerminalFont(): Font {
        val key = current.fontName to current.fontSizeSp
        if (key != fontKey || font == null) {
            font = TerminalFonts.awtFont(dirs, key.first, key.second)
            fontKey = key
        }
        // Cannot be null here, because the branch above assigns `font` whenever it was null.
        return font!!
    }

    override fun getTerminalFontSize(): Float = current.fontSizeSp.toFloat()

    override fun copyOnSelect(): Boolean = current.copyOnSelect

    override fun audibleBell(): Boolean = current.bellMode == BellMode.VIBRATE

    /**
     * Returning 0 when blinking is off gives no caret blink interval.
     */
    override fun caretBlinkingMs(): Int = if (current.cursorBlink) CURSOR_BLINK_MS else 0

    /**
     * Clamps the user value; for example, 50 becomes 100 and 500000 becomes 100000.
     */
    override fun getBufferMaxLinesCount(): Int = current.scrollbackLines.coerceIn(100, 100_000)

    override fun maxRefreshRate(): Int = 60

    override fun altSendsEscape(): Boolean = true

    override fun ambiguousCharsAreDoubleWidth(): Boolean = false

    /**
     * The 100 ms threshold is converted to nanoseconds, and the style uses color index 8 with no
     * background.
     */
    override fun getTypeAheadSettings(): TerminalTypeAheadSettings = TerminalTypeAheadSettings(
        false,
        TimeUnit.MILLISECONDS.toNanos(100),
        TextStyle(TerminalColor(8), null),
    )

    // Action labels and shortcuts.
    override fun getCopyActionPresentation() =
        TerminalActionPresentation(
            "Copy",
            listOf(
                key(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK),
                key(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK),
                key(KeyEvent.VK_INSERT, KeyEvent.CTRL_DOWN_MASK),
            ),
        )

    /**
     * Paste binds Ctrl+Shift+V and Shift+Insert, while copy also binds plain Ctrl+C.
     */
    override fun getPasteActionPresentation() =
        TerminalActionPresentation(
            "Paste",
            listOf(
                key(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK),
                key(KeyEvent.VK_INSERT, KeyEvent.SHIFT_DOWN_MASK),
            ),
        )

    override fun getSelectAllActionPresentation() =
        TerminalActionPresentation(
            "Select all",
            key(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK),
        )

    override fun getFindActionPresentation() =
        TerminalActionPresentation(
            "Find",
            key(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK),
        )

    /**
     * An empty list gives this action a label but no shortcut.
     */
    override fun getClearBufferActionPresentation() =
        TerminalActionPresentation("Clear", emptyList())

    override fun getOpenUrlActionPresentation() =
        TerminalActionPresentation("Open as URL", emptyList())

    override fun getLineUpActionPresentation() =
        TerminalActionPresentation(
            "Line up",
            key(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK),
        )

    override fun getLineDownActionPresentation() =
        TerminalActionPresentation(
            "Line down",
            key(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK or KeyEvent.SHIFT_DOWN_MASK),
        )

    /** The text cursor shape and blink state from the current settings. */
    fun getCursorShape(): CursorShape = when (current.cursorStyle) {
        // Each of the three styles maps to a blinking or steady shape according to `cursorBlink`.
        CursorStyle.BLOCK ->
            if (current.cursorBlink) CursorShape.BLINK_BLOCK else CursorShape.STEADY_BLOCK
        CursorStyle.UNDERLINE ->
            if (current.cursorBlink) CursorShape.BLINK_UNDERLINE else CursorShape.STEADY_UNDERLINE
        CursorStyle.BAR ->
            if (current.cursorBlink) CursorShape.BLINK_VERTICAL_BAR else CursorShape.STEADY_VERTICAL_BAR
    }

    companion object {
        const val CURSOR_BLINK_MS = 530

        fun key(code: Int, modifiers: Int): KeyStroke = KeyStroke.getKeyStroke(code, modifiers)

        /**
         * Mixes `a` and `b` per channel with weight `amount` on `a`, clamping each channel to
         * 0–255.
         */
        fun blend(a: Int, b: Int, amount: Float): Int {
            // Shifts of 16, 8 and 0 select the red, green and blue bytes of a packed RGB int.
            fun channel(shift: Int) = ((a shr shift) and 0xFF)
                .times(amount).plus(((b shr shift) and 0xFF).times(1 - amount)).toInt().coerceIn(0, 255)
            // Alpha is always forced to 0xFF, so any alpha in the inputs is dropped.
            return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
        }
    }
}
