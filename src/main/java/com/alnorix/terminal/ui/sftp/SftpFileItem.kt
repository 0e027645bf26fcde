/*
 * Renders the row for the file at index in items. The row's callbacks each write that file into
 * one of the three shared states, and FileRow receives them.
 */
package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnorix.terminal.ssh.RemoteFile

/**
 * Content of one file row in the lazy list; the row callbacks are remembered
 * per file.
 */
@Composable
fun LazyItemScope.SftpFileItem(
    items: List<RemoteFile>,
    index: Int,
    viewModel: SftpViewModel,
    renaming: MutableState<RemoteFile?>,
    chmodding: MutableState<RemoteFile?>,
    deleting: MutableState<RemoteFile?>
) {
    val file = items[index]
    // Keyed on file, so the callback is rebuilt only when this row shows a different file.
    val onRename = remember(file) { RenameAction(file, renaming) }
    val onChmod = remember(file) { ChmodAction(file, chmodding) }
    val onDelete = remember(file) { DeleteAction(file, deleting) }
    FileRow(file, viewModel, onRename, onChmod, onDelete)
}
