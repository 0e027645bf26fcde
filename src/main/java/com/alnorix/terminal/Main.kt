/*
 * Starts the desktop app: it sets rendering properties, installs crash logging under the app
 * directories and takes a single-instance lock before building the shared AppContainer. The
 * Compose application then shows one window whose theme follows the settings flow and whose
 * content sits behind AppLockGate. A close request first checks for running sessions: with none it
 * shuts the container down and exits, otherwise a confirmation dialog decides. The lock is
 * released only after the application loop returns.
 */
package com.alnorix.terminal

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.CrashLog
import com.alnorix.terminal.data.InstanceLock
import com.alnorix.terminal.ui.MainWindow
import com.alnorix.terminal.ui.components.AppIcon
import com.alnorix.terminal.ui.settings.AppLockGate
import com.alnorix.terminal.ui.terminal.ExitConfirmationDialog
import com.alnorix.terminal.ui.terminal.runningSessionCount
import com.alnorix.terminal.ui.theme.NoCapTheme

import java.awt.Dimension

import javax.swing.JOptionPane
import javax.swing.UIManager

import kotlin.system.exitProcess

const val APP_NAME = "No Cap Terminal"

fun main() {
    System.setProperty("compose.layers.type", "WINDOW")
    // Default Skia to its software renderer unless the property was already
    // set explicitly before JVM startup.
    if (System.getProperty("skiko.renderApi").isNullOrBlank()) {
        System.setProperty("skiko.renderApi", "SOFTWARE_FAST")
    }

    val dirs = AppDirs.default()
    CrashLog.install(dirs)

    // Only one running instance; a second launch tells the user and quits.
    val instanceLock = try {
        // A null result means another instance holds the lock; since exitProcess never returns,
        // instanceLock ends up as either a held lock or the null from the catch below.
        InstanceLock.tryAcquire(dirs.root) ?: run {
            // Best-effort native look for the notice.
            runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
            JOptionPane.showMessageDialog(
                null,
                "No Cap Terminal is already running.",
                APP_NAME,
                JOptionPane.INFORMATION_MESSAGE,
            )
            exitProcess(0)
        }
    } catch (e: Exception) {
        // Can't lock → run anyway rather than refuse.
        Log.w("Main", "Cannot lock ${dirs.root}, starting anyway", e)
        // With no lock held, the close at the end is skipped.
        null
    }

    val container = AppContainer(dirs)

    application {
        val settings by container.settings.settings.collectAsState()
        val windowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(1200.dp, 800.dp),
        )
        var confirmingExit by remember { mutableStateOf(false) }

        // Both the direct close path and the dialog use this lambda, so each shuts the container
        // down before leaving the application.
        val exit = remember(container, this) {
            {
                container.shutdown()
                exitApplication()
            }
        }
        // Ask for confirmation first while sessions are still running.
        val onCloseRequest = remember(container, exit) {
            {
                // For example, two running sessions set the flag and show the dialog, while zero
                // exits at once.
                if (runningSessionCount(container) > 0) confirmingExit = true else exit()
            }
        }

        Window(
            onCloseRequest = onCloseRequest,
            state = windowState,
            title = APP_NAME,
            icon = BitmapPainter(AppIcon),
        ) {
            LaunchedEffect(Unit) {
                // Runs once after the window is composed, so the AWT window can't be resized below
                // 760 by 500.
                window.minimumSize = Dimension(760, 500)
            }

            NoCapTheme(settings.uiThemeMode, settings.accentColor) {
                AppLockGate(container) { MainWindow(container) }
                // Shown outside the gate, so it is reachable from the lock
                // screen as well.
                if (confirmingExit) {
                    // The dismiss callback only clears the flag, so the app keeps running.
                    ExitConfirmationDialog(container, exit) { confirmingExit = false }
                }
            }
        }
    }

    // Reached after exitApplication ends the application loop; freeing the lock lets a later
    // launch start normally.
    instanceLock?.close()
}
