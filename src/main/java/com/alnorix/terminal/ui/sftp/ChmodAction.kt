/*
 * Invoking the action stores its file in the shared chmodding state, replacing any file held
 * there.
 */
package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.MutableState
import com.alnorix.terminal.ssh.RemoteFile

/** `onChmod` → `chmodding = file`. */
internal class ChmodAction(
    private val file: RemoteFile,
    private val chmodding: MutableState<RemoteFile?>
) : () -> Unit {
    override fun invoke() {
        chmodding.value = file
    }
}
