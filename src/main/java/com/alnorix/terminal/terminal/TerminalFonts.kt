/*
 * Resolves terminal font names to AWT fonts for drawing and to Compose font families for previews,
 * and manages the single imported font file. Parsed base fonts are cached by source and only
 * resized per request with deriveFont. The custom font's cache key includes its modification time,
 * so a newly imported file is parsed afresh. Fallback lookup scans the installed fonts for the
 * first character the chosen font lacks. The two methods that touch the caches are synchronized
 * because both maps are plain HashMaps.
 */
package com.alnorix.terminal.terminal

import androidx.compose.ui.text.font.FontFamily
import com.alnorix.terminal.data.AppDirs
import java.awt.Font
import java.awt.FontFormatException
import java.awt.GraphicsEnvironment
import java.io.File
import java.io.IOException
import androidx.compose.ui.text.platform.Font as ComposeFont

/**
 * The terminal fonts: the bundled default [DEFAULT] and one imported [CUSTOM] font kept in
 * AppDirs.fonts. Unknown names, and a custom font that is gone, give the default.
 */
object TerminalFonts {
    const val DEFAULT = "JetBrains Mono"
    const val CUSTOM = "Custom font"

    private const val DEFAULT_RESOURCE = "fonts/JetBrainsMono-Regular.ttf"
    private const val CUSTOM_FILE = "custom-font"

    /** Base (size 1) AWT fonts by source, so a font file is parsed once. */
    private val loaded = HashMap<String, Font>()

    /** Fallback fonts by the first character the base font could not show. */
    private val fallbacks = HashMap<Int, Font?>()

    private fun customFile(dirs: AppDirs) = File(dirs.fonts, CUSTOM_FILE)

    /** The names the font picker offers: the default, plus the custom font once imported. */
    fun names(dirs: AppDirs): List<String> =
        if (customFile(dirs).isFile) listOf(DEFAULT, CUSTOM) else listOf(DEFAULT)

    /** The AWT font for [name] at [size] points. */
    @Synchronized
    fun awtFont(dirs: AppDirs, name: String, size: Int): Font {
        val custom = customFile(dirs)
        // Asking for CUSTOM after its file has been deleted lands in the default branch; it is not
        // an error.
        val base = if (name == CUSTOM && custom.isFile) {
            loaded.getOrPut("${custom.path}@${custom.lastModified()}") {
                Font.createFont(Font.TRUETYPE_FONT, custom)
            }
        } else {
            loaded.getOrPut(DEFAULT_RESOURCE) {
                val stream = TerminalFonts::class.java.classLoader.getResourceAsStream(DEFAULT_RESOURCE)
                    ?: throw IOException("$DEFAULT_RESOURCE is missing")
                // use closes the resource stream once the font is parsed; a missing resource fails
                // with IOException instead.
                stream.use { Font.createFont(Font.TRUETYPE_FONT, it) }
            }
        }
        // The cached font keeps its parsed size; each call derives a new plain-style copy at the
        // requested point size.
        return base.deriveFont(Font.PLAIN, size.toFloat())
    }

    /** [base] when it can show text[start until end]; otherwise an installed font that can. */
    @Synchronized
    fun withFallback(base: Font, text: CharArray, start: Int, end: Int): Font {
        // canDisplayUpTo gives -1 when the whole range can be shown, otherwise the index of the
        // first character that cannot.
        val missing = base.canDisplayUpTo(text, start, end)
        if (missing < 0) return base
        // Reads a full code point, so a surrogate pair is looked up as one character. Only this
        // first missing character decides the fallback for the whole run.
        val codePoint = Character.codePointAt(text, missing)
        val found = fallbacks.getOrPut(codePoint) {
            GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts
                .firstOrNull { it.canDisplay(codePoint) }
        }
        // The fallback takes the base font's style and size. When no installed font can show the
        // character, the base font is returned as is.
        return found?.deriveFont(base.style, base.size2D) ?: base
    }

    /** The Compose font family for [name], for previews in Settings. */
    fun fontFamily(dirs: AppDirs, name: String): FontFamily {
        val custom = customFile(dirs)
        return if (name == CUSTOM && custom.isFile) FontFamily(ComposeFont(custom))
        else FontFamily(ComposeFont(DEFAULT_RESOURCE))
    }

    /** Copies a .ttf/.otf [file] in as the custom font; a file that is not a font is refused. */
    fun importCustomFont(dirs: AppDirs, file: File) {
        try {
            // Parsing first means a file that is not a font throws before the current custom font
            // is overwritten.
            Font.createFont(Font.TRUETYPE_FONT, file)
        } catch (e: FontFormatException) {
            throw IOException("${file.name} is not a TrueType or OpenType font", e)
        }
        file.copyTo(customFile(dirs), overwrite = true)
    }

    /** Removes the custom font; the font setting then falls back to the default. */
    fun deleteCustomFont(dirs: AppDirs) {
        customFile(dirs).delete()
    }
}
