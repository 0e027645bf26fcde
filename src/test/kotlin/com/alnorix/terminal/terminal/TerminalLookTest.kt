/*
 * Checks that TerminalThemes looks themes up by name and falls back to the default, and that
 * TerminalFonts loads the configured font, finds a substitute for glyphs the base font cannot
 * draw, and imports, lists and deletes a custom font kept in a temporary AppDirs.
 */
package com.alnorix.terminal.terminal

import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.AppSettings
import java.io.File
import java.io.IOException
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Theme and font lookup, with their fallbacks. */
class TerminalLookTest {

    @TempDir
    lateinit var tmp: Path

    @Test
    fun `an unknown theme falls back to the default`() {
        val default = TerminalThemes.byName(AppSettings().terminalTheme)
        assertEquals("No Cap Night", default.name)
        // An unknown name returns the very same default object, not an equal copy.
        assertSame(default, TerminalThemes.byName("Gone Theme"))
        val other = TerminalThemes.all.first { it != default }
        assertSame(other, TerminalThemes.byName(other.name))
        assertTrue(TerminalThemes.all.all { it.ansi.size == 16 })
    }

    @Test
    fun `glyphs the terminal font lacks come from a font that has them`() {
        val dirs = AppDirs(tmp.toFile())
        val base = TerminalFonts.awtFont(dirs, AppSettings().fontName, 14)
        assertEquals(14, base.size)
        val plain = "ls -la".toCharArray()
        // When the base font can draw every char, the same font object comes back.
        assertSame(base, TerminalFonts.withFallback(base, plain, 0, plain.size))

        val hebrew = "\u05D0\u05D1".toCharArray()
        // canDisplayUpTo gives the index of the first char the font cannot draw, or -1 if it can
        // draw them all. A value of 0 or more shows the base font lacks these glyphs.
        assertTrue(base.canDisplayUpTo(hebrew, 0, hebrew.size) >= 0)
        val fallback = TerminalFonts.withFallback(base, hebrew, 0, hebrew.size)
        assertEquals(-1, fallback.canDisplayUpTo(hebrew, 0, hebrew.size))
        // The substitute font keeps the base font's exact fractional size.
        assertEquals(base.size2D, fallback.size2D)
    }

    @Test
    fun `a custom font is imported, used and deleted, and a file that is not a font is refused`() {
        val dirs = AppDirs(tmp.toFile())
        val bogus = File(tmp.toFile(), "notes.ttf").apply { writeText("not a font") }
        // A file with a font's extension but no font content is refused, and the list of names
        // stays as it was.
        assertThrows(IOException::class.java) { TerminalFonts.importCustomFont(dirs, bogus) }
        assertEquals(listOf(TerminalFonts.DEFAULT), TerminalFonts.names(dirs))

        // Needs the DejaVu Sans font installed at this system path.
        TerminalFonts.importCustomFont(dirs, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
        assertEquals(listOf(TerminalFonts.DEFAULT, TerminalFonts.CUSTOM), TerminalFonts.names(dirs))
        assertEquals("DejaVu Sans", TerminalFonts.awtFont(dirs, TerminalFonts.CUSTOM, 12).family)

        TerminalFonts.deleteCustomFont(dirs)
        assertEquals(listOf(TerminalFonts.DEFAULT), TerminalFonts.names(dirs))
        // The setting may still name the deleted font: the default is drawn instead.
        assertEquals("DejaVu Sans Mono", TerminalFonts.awtFont(dirs, TerminalFonts.CUSTOM, 12).family)
    }
}
