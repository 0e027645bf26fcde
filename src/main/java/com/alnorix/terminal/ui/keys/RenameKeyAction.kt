/*
 * Stores the key in the renaming state, marking it as the key being renamed.
 */
package com.alnorix.terminal.ui.keys

import androidx.compose.runtime.MutableState

import com.alnorix.terminal.data.SshKey

internal class RenameKeyAction(
    private val key: SshKey,
    private val renaming: MutableState<SshKey?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = key
    }
}
