/*
 * Marks the captured host for editing by writing its id into the shared editing state.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.runtime.MutableState
import com.alnorix.terminal.data.Host

internal class EditHostAction(private val host: Host, private val editingState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        editingState.value = host.id
    }
}
