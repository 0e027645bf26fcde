package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnorix.terminal.ssh.RemoteFile
import com.alnorix.terminal.ui.components.chooseDirectory
import com.alnorix.terminal.ui.components.chooseFileToSave
import com.alnorix.terminal.ui.components.copyToClipboard
import com.alnorix.terminal.ui.components.openWithSystem

/** Type icon of a remote entry: folder, link or plain file. */
@Composable
private fun FileRowIcon(file: RemoteFile) {
    val icon = when {
        // Directory is tested before symlink, so an entry flagged as both gets the folder icon.
        file.isDirectory -> Icons.Filled.Folder
        file.isSymlink -> Icons.Filled.Link
        else -> Icons.AutoMirrored.Filled.InsertDriveFile
    }
    val tint = if (file.isDirectory) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurfaceVariant
    // A null content description marks the icon as decorative for accessibility services.
    Icon(icon, null, tint = tint)
}

/**
 * Only opens the overflow menu by setting the shared flag; each menu item clears it again.
 */
@Composable
private fun MoreActionsButton(file: RemoteFile, menu: MutableState<Boolean>) {
    IconButton(onClick = { menu.value = true }) {
        // Including the file name keeps each row's button distinguishable to screen readers.
        Icon(Icons.Filled.MoreVert, contentDescription = "Actions for ${file.name}")
    }
}

/** The action entries of a file row's overflow menu. */
@Composable
private fun ColumnScope.FileRowMenuItems(
    file: RemoteFile,
    viewModel: SftpViewModel,
    onRename: () -> Unit,
    onPermissions: () -> Unit,
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
) {
    // Editing and opening with the system apply to plain files only; directories get neither
    // entry.
    if (!file.isDirectory) {
        // Open the file as text for editing.
        MenuItem("Edit as text", Icons.Filled.EditNote, onClick = {
            menu.value = false; viewModel.edit(file)
        })
        // Hand off to the OS: download the file, then open it with the system handler.
        MenuItem("Open with…", Icons.AutoMirrored.Filled.OpenInNew, onClick = {
            menu.value = false
            viewModel.downloadForOpening(file) { local ->
                runCatching { openWithSystem(local) }
                    .onFailure { viewModel.reportError("Cannot open ${file.name}: ${it.message}") }
            }
        })
    }
    MenuItem("Download…", Icons.Filled.Download, onClick = {
        menu.value = false
        if (file.isDirectory) {
            // A cancelled chooser returns null, so nothing is downloaded.
            chooseDirectory("Download ${file.name} to")?.let { viewModel.download(file, it) }
        } else {
            // Files get a save-file dialog whose suggested name goes through safeLocalName rather
            // than the raw remote name.
            chooseFileToSave("Download ${file.name}", safeLocalName(file.name))?.let {
                viewModel.downloadTo(file, it)
            }
        }
    })
    MenuItem("Copy path", Icons.Filled.ContentCopy, onClick = { menu.value = false; copyToClipboard(file.path) })
    // These actions are handled by the caller; the menu is closed first.
    MenuItem("Rename", Icons.Filled.DriveFileRenameOutline, onClick = { menu.value = false; onRename() })
    MenuItem("Permissions", Icons.Filled.Lock, onClick = { menu.value = false; onPermissions() })
    MenuItem("Delete", Icons.Filled.Delete, onClick = { menu.value = false; onDelete() })
}
