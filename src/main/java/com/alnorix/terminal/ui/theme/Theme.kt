package com.alnorix.terminal.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.alnorix.terminal.data.UiThemeMode

/** Surface, on-surface, error, outline — the dark/light differ, the accent
 *  lives in primary + a couple of containers (see [Accents]). */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7EE787),
    onPrimary = Color(0xFF00391A),
    primaryContainer = Color(0xFF1B4D2E),
    onPrimaryContainer = Color(0xFFB4F7C0),
    secondary = Color(0xFF79C0FF),
    onSecondary = Color(0xFF002F55),
    secondaryContainer = Color(0xFF1C3B57),
    onSecondaryContainer = Color(0xFFCDE5FF),
    tertiary = Color(0xFFD2A8FF),
    onTertiary = Color(0xFF3B1366),

    // Surfaces
    background = Color(0xFF0F1419),
    onBackground = Color(0xFFE6EDF3),
    surface = Color(0xFF0F1419),
    onSurface = Color(0xFFE6EDF3),
    surfaceVariant = Color(0xFF232A33),
    onSurfaceVariant = Color(0xFFAAB4BF),

    error = Color(0xFFFF7B72),
    onError = Color(0xFF5C0A07),
    errorContainer = Color(0xFF7A1F1A),
    onErrorContainer = Color(0xFFFFDAD6),

    outline = Color(0xFF59636E),
    outlineVariant = Color(0xFF30363D),

    surfaceContainer = Color(0xFF181F26),
    surfaceContainerHigh = Color(0xFF1F272F),
    surfaceContainerHighest = Color(0xFF283039),
    surfaceContainerLow = Color(0xFF141A20),
    surfaceContainerLowest = Color(0xFF0A0E12),
)

/**
 * onError and the error containers are not set here, so they keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1A7F37),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB4F1C2),
    onPrimaryContainer = Color(0xFF002110),
    secondary = Color(0xFF0969DA),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD2E4FF),
    onSecondaryContainer = Color(0xFF001C3A),
    tertiary = Color(0xFF8250DF),

    background = Color(0xFFF6F8FA),
    onBackground = Color(0xFF1F2328),
    surface = Color(0xFFF6F8FA),
    onSurface = Color(0xFF1F2328),
    surfaceVariant = Color(0xFFE6EAEF),
    onSurfaceVariant = Color(0xFF59636E),
    error = Color(0xFFCF222E),

    outline = Color(0xFF8C959F),
    outlineVariant = Color(0xFFD0D7DE),

    surfaceContainer = Color(0xFFEAEEF2),
    surfaceContainerHigh = Color(0xFFE3E8ED),
    surfaceContainerHighest = Color(0xFFDCE2E8),
    surfaceContainerLow = Color(0xFFF0F3F6),
    surfaceContainerLowest = Color.White,
)

/**
 * The terminal monospace text style. Built once, so every read of monoStyle returns this same
 * 13sp instance.
 */
val monoStyle: TextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)

/** Map a named tag color to a fixed color. These are theme-independent —
 *  the same hue is used on the dark and light backgrounds. Unknown names
 *  give null. */
fun hostColor(name: String): Color? = when (name) {
    "green" -> Color(0xFF3FB950)
    "blue" -> Color(0xFF58A6FF)
    "purple" -> Color(0xFFBC8CFF)
    "pink" -> Color(0xFFFF7EB6)
    "orange" -> Color(0xFFF0883E)
    "yellow" -> Color(0xFFE3B341)
    "red" -> Color(0xFFF85149)
    "teal" -> Color(0xFF39C5CF)
    else -> null
}

/** Whether the effective theme renders dark, given the user's mode and what
 *  the system is currently set to (only consulted for [UiThemeMode.SYSTEM]). */
@Composable
fun isDarkTheme(mode: UiThemeMode): Boolean = when (mode) {
    // Only this branch follows live system changes; DARK and LIGHT ignore the device setting.
    UiThemeMode.SYSTEM -> isSystemInDarkTheme()
    UiThemeMode.DARK -> true
    UiThemeMode.LIGHT -> false
}

/**
 * The app theme. The Material 3 colour scheme is chosen from the *resolved*
 * mode (user preference falling back to the system setting) + the chosen
 * [accent] (see [Accents]) — which only swaps the primary + its containers; the
 * surfaces/on-surface/error/outline (the neutral parts) differ between the
 * dark and light schemes above.
 */
@Composable
fun NoCapTheme(
    mode: UiThemeMode,
    accent: String = "Green",
    content: @Composable () -> Unit,
) {
    // This never yields null, because an unknown or mistyped accent name renders as Green.
    val acc = Accents.byName(accent)
    val dark = isDarkTheme(mode)
    val colorScheme = if (dark) {
        // All four primary roles from DarkColors are always replaced here. onPrimaryContainer
        // takes the accent tint itself, so text on the container matches the accent.
        DarkColors.copy(
            primary = acc.dark, onPrimary = acc.onDark,
            primaryContainer = acc.darkContainer, onPrimaryContainer = acc.dark,
        )
    } else {
        // onPrimary is not overridden, so it stays white for every accent. onPrimaryContainer
        // reuses the light tint.
        LightColors.copy(
            primary = acc.light,
            primaryContainer = acc.lightContainer,
            onPrimaryContainer = acc.light,
        )
    }
    // Typography() is the Material default. Monospace text only comes from monoStyle, never from
    // the theme.
    MaterialTheme(colorScheme = colorScheme, typography = Typography(), content = content)
}

/** The icons of the SFTP file page, by the names it uses. */
object AppIcons {
    val ArrowBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val ArrowUp: ImageVector get() = Icons.Filled.ArrowUpward
    val Refresh: ImageVector get() = Icons.Filled.Refresh
    val CreateNewFolder: ImageVector get() = Icons.Filled.CreateNewFolder
    val UploadFile: ImageVector get() = Icons.Filled.UploadFile
    val MoreVert: ImageVector get() = Icons.Filled.MoreVert
    val Search: ImageVector get() = Icons.Filled.Search
    val Folder: ImageVector get() = Icons.Filled.Folder
    val Cancel: ImageVector get() = Icons.Filled.Cancel
}

/** The current theme's colours under the names the editor window uses. */
object NCColors {
    val Background: Color @Composable get() = MaterialTheme.colorScheme.background
    val Surface: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHigh
    val Foreground: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val OnSurfaceVariant: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val Accent: Color @Composable get() = MaterialTheme.colorScheme.primary
}

/** The current theme's text styles under the names the editor window uses. */
object NCType {
    val Label: TextStyle @Composable get() = MaterialTheme.typography.labelMedium
    val Mono: TextStyle get() = monoStyle
}
