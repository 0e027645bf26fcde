/*
 * Stores the captured host in the pending-delete state; nothing is deleted here.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.runtime.MutableState
import com.alnorix.terminal.data.Host

internal class RequestDeleteAction(private val host: Host, private val pendingDeleteState: MutableState<Host?>) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = host
    }
}
