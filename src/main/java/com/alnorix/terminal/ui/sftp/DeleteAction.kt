/*
 * Invoking the action stores its file in the shared deleting state, replacing any file held there.
 */
package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.MutableState
import com.alnorix.terminal.ssh.RemoteFile

/** `onDelete` → `deleting = file`. */
internal class DeleteAction(
    private val file: RemoteFile,
    private val deleting: MutableState<RemoteFile?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = file
    }
}
