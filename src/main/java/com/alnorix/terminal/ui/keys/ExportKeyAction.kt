/*
 * Stores the key in the exporting state, marking it as the key to export.
 */
package com.alnorix.terminal.ui.keys

import androidx.compose.runtime.MutableState

import com.alnorix.terminal.data.SshKey

internal class ExportKeyAction(
    private val key: SshKey,
    private val exporting: MutableState<SshKey?>,
) : () -> Unit {
    override fun invoke() {
        exporting.value = key
    }
}
