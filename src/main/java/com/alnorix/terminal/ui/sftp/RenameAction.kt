/*
 * Invoking the action stores its file in the shared renaming state, replacing any file held there.
 */
package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.MutableState
import com.alnorix.terminal.ssh.RemoteFile

/** `onRename` → `renaming = file`. */
internal class RenameAction(
    private val file: RemoteFile,
    private val renaming: MutableState<RemoteFile?>
) : () -> Unit {
    override fun invoke() {
        renaming.value = file
    }
}
