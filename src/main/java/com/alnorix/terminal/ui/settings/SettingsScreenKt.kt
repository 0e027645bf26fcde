package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.BellMode
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.terminal.sessions
import java.io.File

@Composable
private fun SwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) },
    )
}

private fun BellMode.bellLabel(): String = when (this) {
    BellMode.VIBRATE -> "System beep"
    BellMode.VISUAL -> "Visual flash"
    BellMode.OFF -> "Off"
}

/** True when [name] is a file in one of the non-blank directories listed on PATH. */
private fun onPath(name: String): Boolean {
    val path = System.getenv("PATH") ?: ""
    // An empty or unset PATH splits to a single blank entry, which is skipped rather than resolved
    // against the working directory.
    return path.split(java.io.File.pathSeparator).any { it.isNotBlank() && java.io.File(it, name).isFile }
}

fun shellAvailable(kind: LocalShellKind): Boolean = when (kind) {
    // These two are reported available without any file check.
    LocalShellKind.POWERSHELL, LocalShellKind.CMD -> true
    LocalShellKind.PWSH -> {
        onPath("pwsh.exe") ||
            java.io.File(System.getenv("ProgramFiles") ?: "", "PowerShell\\7\\pwsh.exe").isFile
    }
    LocalShellKind.WSL -> onPath("wsl.exe") ||
        java.io.File(System.getenv("SystemRoot") ?: "", "System32\\wsl.exe").isFile
    // A null environment variable drops that base, so only the defined install roots are probed,
    // including the per-user one under LOCALAPPDATA.
    LocalShellKind.GIT_BASH -> listOf(
        System.getenv("ProgramFiles"),
        System.getenv("ProgramFiles(x86)"),
        System.getenv("LOCALAPPDATA")?.let { "$it\\Programs" },
    ).any { base -> base != null && java.io.File(base, "Git\\bin\\bash.exe").isFile }
}

fun startupFile(container: AppContainer, kind: LocalShellKind): File {
    val shells = container.sessions.shells
    shells.installStartupFiles()
    return when (kind) {
        // Both PowerShell kinds share one startup file, as do WSL and Git Bash.
        LocalShellKind.POWERSHELL, LocalShellKind.PWSH -> shells.powershellRc
        LocalShellKind.CMD -> shells.cmdRc
        LocalShellKind.WSL, LocalShellKind.GIT_BASH -> shells.bashRc
    }
}

/**
 * Opens a startup file in Notepad, creating it (and its parent directories) first
 * if it does not exist. Any failure is passed to [report].
 */
private fun openStartupFile(file: File, report: (String) -> Unit) {
    try {
        file.parentFile?.mkdirs()
        if (!file.exists()) file.createNewFile()
        // The editor is started without waiting, so only launch failures reach report.
        java.lang.ProcessBuilder("notepad.exe", file.absolutePath).start()
    } catch (t: Throwable) {
        // A null exception message shows as "null".
        report("Cannot open ${file.name}: ${t.message}")
    }
}
