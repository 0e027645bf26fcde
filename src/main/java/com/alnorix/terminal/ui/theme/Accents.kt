/*
 * Gives each preset accent a display name and the tints it uses in the dark and light schemes, and
 * looks a preset up by name.
 */
package com.alnorix.terminal.ui.theme

import androidx.compose.ui.graphics.Color

/** Preset accent palette. Each entry carries its tints for the dark and the
 *  light scheme; unknown names fall back to the first entry. */
object Accents {
    /**
     * Colours are passed by position in Accent's constructor order (dark, onDark, darkContainer,
     * light, lightContainer), so two swapped values would compile and land in the wrong scheme
     * slot.
     */
    val all: List<Accent> = listOf(
        Accent("Green",  Color(0xFF7EE787), Color(0xFF00391A), Color(0xFF1B4D2E), Color(0xFF1A7F37), Color(0xFFB4F1C2)),
        Accent("Blue",   Color(0xFF79C0FF), Color(0xFF002F55), Color(0xFF1C3B57), Color(0xFF0969DA), Color(0xFFD2E4FF)),
        Accent("Purple", Color(0xFFD2A8FF), Color(0xFF3B1366), Color(0xFF452B66), Color(0xFF8250DF), Color(0xFFEADDFF)),
        Accent("Pink",   Color(0xFFFF8BD1), Color(0xFF5C0036), Color(0xFF6B2350), Color(0xFFBF3989), Color(0xFFFFD8EC)),
        Accent("Red",    Color(0xFFFF7B72), Color(0xFF5C0A07), Color(0xFF7A1F1A), Color(0xFFCF222E), Color(0xFFFFDAD6)),
        Accent("Orange", Color(0xFFFFA657), Color(0xFF4A2300), Color(0xFF6B3A0C), Color(0xFFBC4C00), Color(0xFFFFDCC2)),
        Accent("Yellow", Color(0xFFE3B341), Color(0xFF3D2E00), Color(0xFF5A4508), Color(0xFF9A6700), Color(0xFFFFE08A)),
        Accent("Teal",   Color(0xFF56D4DD), Color(0xFF00363A), Color(0xFF124B50), Color(0xFF1B7C83), Color(0xFFB8F1F4)),
    )

    /**
     * The match is exact and case-sensitive, so "blue" finds no entry and returns Green rather
     * than Blue.
     */
    fun byName(name: String): Accent = all.firstOrNull { it.name == name } ?: all.first()
}
