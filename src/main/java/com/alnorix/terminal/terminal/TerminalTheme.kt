/*
 * Defines colour schemes as plain ARGB ints, along with the built-in list. Lookup by name never
 * fails, because an unknown name falls back to the first theme.
 */
package com.alnorix.terminal.terminal

/**
 * A terminal colour scheme. Colours are ARGB ints; [ansi] is the 16-entry palette
 * (the 8 normal colours, then the 8 bright ones).
 */
data class TerminalTheme(
    val name: String,
    val background: Int,
    val foreground: Int,
    val ansi: List<Int>,
)

/** The built-in themes; the first is the default. */
object TerminalThemes {
    /**
     * The hex literals above 0x7FFFFFFF are Long values; toInt keeps their bits, so an alpha of FF
     * becomes a negative Int (0xFFFFFFFF becomes -1). Order matters: byName returns all.first()
     * for an unknown name, and each ansi list keeps 16 entries, normal colours first and bright
     * ones after.
     */
    val all: List<TerminalTheme> = listOf(
        TerminalTheme(
            name = "No Cap Night",
            background = 0xFF101418.toInt(),
            foreground = 0xFFD8DEE4.toInt(),
            ansi = listOf(
                0xFF1C2127, 0xFFE06C75, 0xFF98C379, 0xFFE5C07B,
                0xFF61AFEF, 0xFFC678DD, 0xFF56B6C2, 0xFFD8DEE4,
                0xFF5C6370, 0xFFFF7A85, 0xFFB5E890, 0xFFFFD68A,
                0xFF82C4FF, 0xFFDB97F0, 0xFF7FD4DE, 0xFFFFFFFF,
            ).map { it.toInt() },
        ),
        TerminalTheme(
            name = "No Cap Day",
            background = 0xFFFAFAFA.toInt(),
            foreground = 0xFF24292F.toInt(),
            ansi = listOf(
                0xFF24292F, 0xFFCF222E, 0xFF116329, 0xFF7D4E00,
                0xFF0550AE, 0xFF8250DF, 0xFF1B7C83, 0xFF6E7781,
                0xFF57606A, 0xFFA40E26, 0xFF1A7F37, 0xFF633C01,
                0xFF218BFF, 0xFFA475F9, 0xFF3192AA, 0xFF8C959F,
            ).map { it.toInt() },
        ),
    )

    /** The theme called [name]; an unknown name gives the default. */
    fun byName(name: String): TerminalTheme = all.firstOrNull { it.name == name } ?: all.first()
}
