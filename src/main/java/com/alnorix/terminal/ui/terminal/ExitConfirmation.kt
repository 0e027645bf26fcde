package com.alnorix.terminal.ui.terminal

import androidx.compose.runtime.Composable
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.terminal.SessionManager
import com.alnorix.terminal.ui.components.ConfirmDialog

/** How many terminals are live: closing the app would end them. */
fun runningSessionCount(container: AppContainer): Int =
    (container.launcher as? SessionManager)?.runningCount ?: 0

/** Asks before quitting the app while sessions are still running. */
@Composable
fun ExitConfirmationDialog(container: AppContainer, onExit: () -> Unit, onDismiss: () -> Unit) {
    val running = runningSessionCount(container)
    // Only exactly 1 gets the singular text. Zero, which is also the result when the launcher is
    // not a SessionManager, takes the plural "0 sessions" message.
    ConfirmDialog(
        title = "Quit No Cap Terminal?",
        message = if (running == 1) "1 session is still running. Quitting ends it."
        else "$running sessions are still running. Quitting ends them.",
        confirmLabel = "Quit",
        onConfirm = onExit,
        onDismiss = onDismiss,
        destructive = true,
    )
}
