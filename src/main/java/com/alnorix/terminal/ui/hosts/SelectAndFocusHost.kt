/*
 * Selects the captured host by id and then asks its row to take focus. A failing focus request is
 * swallowed by runCatching, so the selection still stands.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.alnorix.terminal.data.Host

internal class SelectAndFocusHost(private val host: Host, private val scope: LazyItemScope, private val selectedIdState: MutableState<String?>, private val focus: FocusRequester) : () -> Unit {
    override fun invoke() {
        selectedIdState.value = host.id
        scope.runCatching { focus.requestFocus() }
    }
}
