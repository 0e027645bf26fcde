/*
 * Supplies a SessionManager as the launcher and reads it back typed.
 */
package com.alnorix.terminal.terminal

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.SessionLauncher

/** Creates the terminal tier's session launcher. */
fun createSessionLauncher(container: AppContainer): SessionLauncher = SessionManager(container)

/**
 * Throws ClassCastException if launcher is another kind.
 */
val AppContainer.sessions: SessionManager
    get() = launcher as SessionManager
