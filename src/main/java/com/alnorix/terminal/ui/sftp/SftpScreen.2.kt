package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.ssh.RemoteFile
import com.alnorix.terminal.ui.components.ConfirmDialog
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.components.TextFieldDialog
import com.alnorix.terminal.ui.theme.MonoStyle
import java.awt.FileDialog
import java.awt.Frame
import java.awt.datatransfer.DataFlavor
import java.io.File

@Composable
fun SftpScreen(
    viewModel: SftpViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    // A non-null value in each of these shows the matching dialog for that file; onDismiss sets it
    // back to null.
    var creatingFolder by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<RemoteFile?>(null) }
    var deleting by remember { mutableStateOf<RemoteFile?>(null) }
    var chmodding by remember { mutableStateOf<RemoteFile?>(null) }
    // Only controls whether the field is shown; the filter text itself is held in the view model.
    var showFilter by remember { mutableStateOf(false) }

    // Dropping a file from the host OS onto the window uploads it to the current
    // remote directory. Borders the window while a drag is hovering over it.
    var dropping by remember { mutableStateOf(false) }

    fun pickUpload() {
        // FileDialog is modal, so setting isVisible to true blocks here until the user picks a
        // file or cancels.
        val dialog = FileDialog(null as Frame?, "Upload to ${state.path}", FileDialog.LOAD)
        dialog.isVisible = true
        // file is null when the dialog is cancelled, so nothing is uploaded.
        val name = dialog.file ?: return
        val picked = File(dialog.directory, name)
        // Only one existing regular file is passed on; a directory or a path that has vanished is
        // ignored.
        if (picked.isFile) viewModel.upload(listOf(picked))
    }

    // Keyed on viewModel so the same target survives recomposition; its callbacks write the
    // dropping state directly.
    val dropTarget = remember(viewModel) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                dropping = true
            }
            override fun onExited(event: DragAndDropEvent) {
                dropping = false
            }
            override fun onEnded(event: DragAndDropEvent) {
                dropping = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The border is cleared before the data is read, so it goes away whether or not
                // the drop is accepted.
                dropping = false
                val t = event.awtTransferable
                if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // getTransferData can throw; treat that as "no files".
                    @Suppress("UNCHECKED_CAST")
                    val files = runCatching { t.getTransferData(DataFlavor.javaFileListFlavor) as List<File> }
                        .getOrDefault(emptyList())
                    viewModel.upload(files)
                    // Returning false for an empty or unreadable list reports the drop as not
                    // accepted.
                    return files.isNotEmpty()
                }
                return false
            }
        }
    }
    // Every drag is accepted for hovering; the file-list check happens only in onDrop, so other
    // content just shows the border and is then refused.
    val dropModifier = Modifier.fillMaxSize().dragAndDropTarget(
        shouldStartDragAndDrop = { true },
        target = dropTarget,
    )
    val dropBorder = if (dropping) {
        Modifier.border(3.dp, MaterialTheme.colorScheme.primary)
    } else {
        Modifier
    }

    Column(modifier = dropModifier.then(dropBorder)) {
        // Header.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(AppIcons.ArrowBack, contentDescription = "Back") }
            Column(Modifier.weight(1f)) {
                Text(
                    state.hostName.ifEmpty { "SFTP" },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty path shows only the host line.
                if (state.path.isNotEmpty()) {
                    Text(
                        state.path,
                        style = MonoStyle,
                        maxLines = 1,
                        overflow = TextOverflow.StartEllipsis,
                    )
                }
            }

            // The actions are hidden while connecting or after an error, because they need an open
            // session.
            val available = state.error == null && !state.connecting

            // Action bar — only meaningful once connected.
            if (available) {
                // At the root "/" there is no parent, so Up is disabled.
                IconButton(onClick = { viewModel.goUp() }, enabled = state.path != "/") {
                    Icon(AppIcons.ArrowUp, contentDescription = "Up")
                }
                IconButton(onClick = viewModel::refresh) {
                    Icon(AppIcons.Refresh, contentDescription = "Refresh")
                }
                IconButton(onClick = { creatingFolder = true }) {
                    Icon(AppIcons.CreateNewFolder, contentDescription = "New folder")
                }
                IconButton(onClick = ::pickUpload) {
                    Icon(AppIcons.UploadFile, contentDescription = "Upload")
                }
                Box {
                    var menu by remember { mutableStateOf(false) }
                    IconButton(onClick = { menu = true }) {
                        Icon(AppIcons.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text(if (showFilter) "Hide filter" else "Filter") },
                            onClick = { menu = false; showFilter = !showFilter },
                        )
                        DropdownMenuItem(
                            text = { Text(if (state.hidePicturesFolder) "Show Pictures folder" else "Hide Pictures folder") },
                            onClick = { menu = false; viewModel.setHidePicturesFolder(!state.hidePicturesFolder) },
                        )
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text("Disconnect") },
                            onClick = { menu = false; viewModel.disconnect() },
                        )
                    }
                }
            }
        }

        // Body.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Order matters: connecting is checked before error, so a retry shows the spinner even
            // while the previous error is still set.
            when {
                state.connecting -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text("Connecting…", modifier = Modifier.padding(top = 16.dp))
                }
                state.error != null -> EmptyState(
                    Icons.Outlined.CloudOff,
                    "Cannot open SFTP",
                    state.error ?: "",
                ) {
                    TextButton(onClick = { viewModel.connect() }) { Text("Retry") }
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        if (showFilter) {
                            // This fixed key must not equal any file path, because keys in one
                            // LazyColumn must be unique.
                            item(key = "__filter") {
                                OutlinedTextField(
                                    value = state.filter,
                                    onValueChange = viewModel::setFilter,
                                    singleLine = true,
                                    trailingIcon = { Icon(AppIcons.Search, contentDescription = null) },
                                    label = { Text("Filter") },
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                                )
                            }
                        }
                        // Paths are the item keys; LazyColumn throws on duplicate keys, so each
                        // path must be unique in the listing.
                        items(state.files, key = { it.path }) { file ->
                            FileRow(
                                file = file,
                                onClick = { viewModel.open(file) },
                                onDelete = { deleting = file },
                                onRename = { renaming = file },
                                onChmod = { chmodding = file },
                            )
                            HorizontalDivider()
                        }
                        // Hidden while loading so the placeholder does not flash before results
                        // arrive. With the filter open, an empty list means nothing matched, so
                        // plain text is shown instead.
                        if (state.files.isEmpty() && !state.loading) {
                            item {
                                if (!showFilter) {
                                    EmptyState(
                                        AppIcons.Folder,
                                        "Empty folder",
                                        "",
                                        Modifier.fillMaxWidth(),
                                    )
                                } else {
                                    Text(
                                        "No items found.",
                                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Drawn over the top of the list rather than replacing it, so the current listing
            // stays visible during a reload.
            if (state.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
        }

        // Copied to a local val so the null check smart-casts; state.transfer is a property read.
        val transfer = state.transfer
        if (transfer != null) {
            Surface(tonalElevation = 3.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val direction = if (transfer.isUpload) "Upload" else "Download"
                    Text(
                        "$direction — ${transfer.name}",
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    IconButton(onClick = viewModel::cancelTransfer) {
                        Icon(AppIcons.Cancel, contentDescription = "Cancel")
                    }
                }
            }
        }
    }

    if (creatingFolder) {
        TextFieldDialog(
            title = "New folder",
            hint = "Name",
            initialValue = "",
            onConfirm = { viewModel.createFolder(it) },
            onDismiss = { creatingFolder = false },
            confirmLabel = "Create",
            validate = String::isNotBlank,
        )
    }
    renaming?.let { target ->
        TextFieldDialog(
            title = "Rename",
            hint = "Name",
            initialValue = target.name,
            onConfirm = { viewModel.rename(target, it) },
            onDismiss = { renaming = null },
            confirmLabel = "Rename",
            validate = String::isNotBlank,
        )
    }
    chmodding?.let { target ->
        TextFieldDialog(
            title = "Permissions",
            hint = "Octal mode, e.g. 644",
            initialValue = permissionsToOctal(target.permissions),
            onConfirm = { mode -> viewModel.chmod(target, mode) },
            onDismiss = { chmodding = null },
            confirmLabel = "Apply",
            validate = { mode -> mode.isNotEmpty() && mode.all { it in '0'..'7' } },
        )
    }
    // Only a real directory gets the folder wording; a symlink that points at a directory is
    // described as a file.
    deleting?.let { target ->
        ConfirmDialog(
            title = "Delete ${target.name}?",
            message = if (target.isDirectory && !target.isSymlink) {
                "The folder and everything in it is deleted on the server."
            } else {
                "The file is deleted on the server."
            },
            confirmLabel = "Delete",
            onConfirm = { viewModel.delete(target) },
            onDismiss = { deleting = null },
            destructive = true,
        )
    }
}
