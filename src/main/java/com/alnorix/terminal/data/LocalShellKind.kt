/*
 * Serializable choices of local shell, each carrying a human-readable display label.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
enum class LocalShellKind(val label: String) {
    POWERSHELL("Windows PowerShell"),
    PWSH("PowerShell 7"),
    CMD("Command Prompt"),
    WSL("WSL"),
    GIT_BASH("Git Bash"),
}
