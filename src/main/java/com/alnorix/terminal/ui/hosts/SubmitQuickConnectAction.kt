/*
 * Binds submitQuickConnect to the container and the quick-connect text and error states, so it can
 * be passed as a no-argument callback.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.runtime.MutableState
import com.alnorix.terminal.AppContainer

internal class SubmitQuickConnectAction(private val container: AppContainer, private val quickConnectState: MutableState<String>, private val quickConnectErrorState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        submitQuickConnect(container, quickConnectState, quickConnectErrorState)
    }
}
