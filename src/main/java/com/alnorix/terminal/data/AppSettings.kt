/*
 * Holds every user preference in one immutable value, with a default for each field. Because it is
 * @Serializable, kotlinx.serialization can encode and decode it. A decoded field that is absent
 * takes its default value. The companion object supplies the shell, prompt and extra-key defaults
 * used in the constructor.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    // Terminal
    val terminalTheme: String = "No Cap Night",
    val fontSizeSp: Int = 14,
    val cursorStyle: CursorStyle = CursorStyle.BLOCK,
    val cursorBlink: Boolean = true,
    val scrollbackLines: Int = 5000,
    val showExtraKeys: Boolean = true,
    val extraKeysLayout: String = DEFAULT_EXTRA_KEYS,
    val keepScreenOn: Boolean = false,
    val bellMode: BellMode = BellMode.VIBRATE,
    val volumeKeysAsModifiers: Boolean = true,
    val backKeyIsEscape: Boolean = false,

    // Keyboard & input
    val enforceCharBasedInput: Boolean = true,
    val closeLocalSessionOnExit: Boolean = true,

    // Local shell / prompt
    val localShell: String = DEFAULT_SHELL,
    val promptText: String = DEFAULT_PROMPT,
    val promptShowDirectory: Boolean = false,

    // Appearance
    val uiThemeMode: UiThemeMode = UiThemeMode.SYSTEM,
    val accentColor: String = "Green",
    val dynamicColor: Boolean = false,
    val fontName: String = "JetBrains Mono",

    // Security
    val appLock: Boolean = false,
    val secureScreen: Boolean = false,
    val appLockTimeoutSeconds: Int = 60,

    // Windows local sessions
    val windowsShell: LocalShellKind = LocalShellKind.POWERSHELL,
    // Auto-copy a mouse selection to the clipboard.
    val copyOnSelect: Boolean = false,
    // Right-click pastes the clipboard instead of opening the copy/paste menu.
    val rightClickPaste: Boolean = true,
) {
    companion object {
        const val DEFAULT_SHELL = "/system/bin/sh"
        const val DEFAULT_PROMPT = "¢@π:"

        /**
         * This cannot be const because joinToString runs at class initialisation, not at compile
         * time. The result is one string with a newline between the two key rows.
         */
        val DEFAULT_EXTRA_KEYS: String = listOf(
            "ESC / - HOME UP END PGUP",
            "TAB CTRL ALT LEFT DOWN RIGHT PGDN",
        ).joinToString("\n")

        /**
         * The default fontSizeSp of 14 lies inside this 6 to 40 range. The constructor does not
         * check fontSizeSp against these bounds.
         */
        const val MIN_FONT_SIZE = 6
        const val MAX_FONT_SIZE = 40
    }
}
