/*
 * Stores the key in the deleting state, marking it as the key being deleted.
 */
package com.alnorix.terminal.ui.keys

import androidx.compose.runtime.MutableState

import com.alnorix.terminal.data.SshKey

internal class DeleteKeyAction(
    private val key: SshKey,
    private val deleting: MutableState<SshKey?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = key
    }
}
