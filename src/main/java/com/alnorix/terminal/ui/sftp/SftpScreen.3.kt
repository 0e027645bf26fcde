package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.buildAnnotatedString
import com.alnorix.terminal.ssh.RemoteFile

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FileRow(
    file: RemoteFile,
    viewModel: SftpViewModel,
    onRename: () -> Unit,
    onPermissions: () -> Unit,
    onDelete: () -> Unit,
) {
    // Menu state is per row; every action below closes it before running, and a tap outside resets
    // it.
    var openMenu by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to this row rather than the whole list.
    Box {
        // With onDoubleClick set, combinedClickable holds onClick until the double-tap window
        // passes, so a single tap lags slightly. A double tap edits a file and does nothing on a
        // directory. A long press opens the menu for both.
        ListItem(
            headlineContent = { Text(file.name) },
            modifier = Modifier.combinedClickable(
                onClick = {
                    if (file.isDirectory) viewModel.open(file.path)
                    else openMenu = true
                },
                onLongClick = { openMenu = true },
                onDoubleClick = {
                    if (!file.isDirectory) viewModel.edit(file)
                },
            ),
            supportingContent = {
                Text(
                    buildAnnotatedString {
                        // Fields are joined on one line with three spaces between them.
                        append(file.path)
                        append("   ")
                        append(file.permissions)
                        append("   ")
                        append(formatSize(file.size))
                        append("   ")
                        append(formatTime(file.modifiedTime))
                    }
                )
            },
            leadingContent = {
                Icon(
                    imageVector = if (file.isDirectory) Icons.Default.Folder else Icons.Default.InsertDriveFile,
                    contentDescription = if (file.isDirectory) "Directory" else "File",
                )
            },
            trailingContent = {
                if (!file.isDirectory) {
                    // Only files get this button; directories reach the same menu by long press.
                    IconButton(onClick = { openMenu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Actions")
                    }
                }
            },
        )
        // The same four actions are offered for files and directories.
        DropdownMenu(expanded = openMenu, onDismissRequest = { openMenu = false }) {
            MenuItem(label = "Rename", icon = Icons.Default.Edit) {
                // The menu is closed before the callback, so it is already gone when the callback
                // runs.
                openMenu = false
                onRename()
            }
            MenuItem(label = "Permissions…", icon = Icons.Default.Lock) {
                openMenu = false
                onPermissions()
            }
            MenuItem(label = "Download…", icon = Icons.Default.Download) {
                openMenu = false
                viewModel.download(file.path)
            }
            MenuItem(label = "Delete…", icon = Icons.Default.Delete) {
                openMenu = false
                onDelete()
            }
        }
    }
}

@Composable
private fun MenuItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The icon has no content description because the label already names the action.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null) },
    )
}
