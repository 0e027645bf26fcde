package com.alnorix.terminal.ui.terminal

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

/** Colors for the tab and status chrome around the terminal. */
internal class TerminalChrome(
    val background: Color,
    val foreground: Color,
    val accent: Color,
) {
    /** A faint foreground tint laid over the background. */
    val chrome: Color = foreground.copy(alpha = 0.06f).compositeOver(background)
}
