/*
 * Shows an SFTP browser for one host: a header with the current path and an action bar, a lazily
 * built listing, a transfer strip at the bottom, the dialogs for creating, renaming, changing
 * permissions of and deleting entries, and a separate text-editor window. All data comes from
 * SftpViewModel.state, which is collected as Compose state, and the buttons, menus, dialogs and
 * drops send their work to view-model methods. The screen keeps only view-local state: which
 * dialog target is set, whether the filter row shows and whether a drag is hovering.
 * rememberSftpViewModel builds the view model that SftpScreen and SftpEditorWindow take, and
 * closes it when it leaves composition.
 */
package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.ssh.RemoteFile
import com.alnorix.terminal.ui.components.ConfirmDialog
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.components.TextFieldDialog
import com.alnorix.terminal.ui.components.chooseDirectory
import com.alnorix.terminal.ui.components.chooseFileToSave
import com.alnorix.terminal.ui.components.copyToClipboard
import com.alnorix.terminal.ui.components.openWithSystem
import com.alnorix.terminal.ui.theme.AppIcons
import com.alnorix.terminal.ui.theme.NCColors
import com.alnorix.terminal.ui.theme.NCType
import com.alnorix.terminal.ui.theme.monoStyle
import java.awt.FileDialog
import java.awt.Frame
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builds and remembers an [SftpViewModel] bound to this host. */
@Composable
fun rememberSftpViewModel(container: AppContainer, hostId: String): SftpViewModel {
    // Keyed on hostId, so the host lookup and the view model are built once per host and rebuilt
    // only when the id changes. The host found here is captured, so openClient keeps using that
    // snapshot.
    val viewModel = remember(hostId) {
        // Null when the id is not in container.hosts; then hostName is empty, the header falls
        // back to "SFTP", and every openClient call throws the IOException below.
        val host = container.hosts[hostId]
        // A fresh identity token per view model, so onCleared cancels only the prompts raised for
        // this host's connections and leaves other screens' prompts alone.
        val owner = Any()
        // SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
        // Dispatchers.Main runs the view model's work on the UI thread unless it switches
        // dispatchers itself.
        SftpViewModel(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
            hostName = host?.displayName.orEmpty(),
            openClient = {
                if (host == null) throw IOException("This host no longer exists")
                openSftpClient(container, host, owner)
            },
            onMessage = container::showMessage,
            onCleared = { container.prompts.cancelAll(owner) },
        )
    }
    // Keyed on the view model, so the old instance is closed both when this leaves composition and
    // when a new hostId replaces it.
    DisposableEffect(viewModel) { onDispose { viewModel.close() } }
    return viewModel
}

/** The in-window text editor for one remote file, when it's open. */
@Composable
fun SftpEditorWindow(viewModel: SftpViewModel) {
    // Emits nothing while no file is being edited, so the editor Window leaves composition and
    // closes once editing becomes null.
    val edited = viewModel.state.collectAsState().value.editing ?: return
    TextEditorWindow(edited, onSave = viewModel::saveEdit, onClose = viewModel::closeEditor)
}

/**
 * The main browser screen. The state delegate is read for display, and uiState itself is handed to
 * child composables that read state.value. The four nullable or boolean locals each drive one
 * dialog: a row callback sets the target, and the dialog's onDismiss clears it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SftpScreen(
    viewModel: SftpViewModel,
    onBack: () -> Unit,
) {
    // Keeping the State object, and not only its value, lets SftpDropdownMenuContent and
    // FilterField read the latest value when they recompose.
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    var creatingFolder by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<RemoteFile?>(null) }
    var deleting by remember { mutableStateOf<RemoteFile?>(null) }
    var chmodding by remember { mutableStateOf<RemoteFile?>(null) }
    // Shared with the overflow menu, which sets it true, and with the filter field's clear icon,
    // which sets it false.
    val showFilterState = remember { mutableStateOf(false) }
    val showFilter by showFilterState

    // Dropping a file from the host OS onto the window uploads it to the current
    // remote directory. Borders the window while a drag is hovering over it.
    var dropping by remember { mutableStateOf(false) }

    // FileDialog is modal, so setting isVisible blocks until the user closes it. The dialog's file
    // is null when the user cancels. Only a regular file is uploaded, so a picked directory or a
    // vanished path is ignored.
    fun pickUpload() {
        val dialog = FileDialog(null as Frame?, "Upload to ${state.path}", FileDialog.LOAD)
        dialog.isVisible = true
        val name = dialog.file ?: return
        val picked = File(dialog.directory, name)
        if (picked.isFile) viewModel.upload(listOf(picked))
    }

    // Remembered per view model so a drag session keeps talking to the same target object across
    // recompositions. Its callbacks only flip dropping, which redraws the border.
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

            /**
             * The drop is accepted, and true is returned, only when a non-empty file list is read.
             * Other payloads return false. upload receives the list as read, which can be empty.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                dropping = false
                val transferable = event.awtTransferable
                if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // getTransferData can throw; treat that as "no files".
                    @Suppress("UNCHECKED_CAST")
                    val files = runCatching { transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File> }
                        .getOrDefault(emptyList())
                    viewModel.upload(files)
                    return files.isNotEmpty()
                }
                return false
            }
        }
    }
    // shouldStartDragAndDrop accepts every drag, so any hovering payload shows the border, and
    // onDrop decides what is actually used.
    val dropModifier = Modifier.fillMaxSize().dragAndDropTarget(
        shouldStartDragAndDrop = { true },
        target = dropTarget,
    )
    // A 3 dp primary-colored border while dropping is true. Otherwise it is the empty Modifier, so
    // then() adds nothing.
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
                // Hidden while the path is still empty. StartEllipsis cuts the front, so a long
                // path such as /srv/app/releases/current keeps its deepest segments visible.
                if (state.path.isNotEmpty()) {
                    Text(
                        state.path,
                        style = monoStyle,
                        maxLines = 1,
                        overflow = TextOverflow.StartEllipsis,
                    )
                }
            }

            // The actions are only offered when a listing can be shown, which means not connecting
            // and no error.
            val available = state.error == null && !state.connecting

            // Action bar — only meaningful once connected.
            if (available) {
                // Disabled at the root "/", where there is no parent to go to.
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
                    val menuState = remember { mutableStateOf(false) }
                    var menu by menuState
                    IconButton(onClick = { menu = true }) {
                        Icon(AppIcons.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Gets the menu's own MutableState so its Filter entry can close this menu
                        // while it opens the filter row.
                        SftpDropdownMenuContent(viewModel, uiState, menuState, showFilterState)
                        // The label reflects the current flag, and clicking it closes the menu and
                        // sends the inverted value.
                        DropdownMenuItem(
                            text = { Text(if (state.hidePicturesFolder) "Show Pictures folder" else "Hide Pictures folder") },
                            onClick = { menu = false; viewModel.setHidePicturesFolder(!state.hidePicturesFolder) },
                        )
                        HorizontalDivider()
                        // Disconnect only closes the menu and calls onBack. Nothing here calls the
                        // view model.
                        DropdownMenuItem(
                            text = { Text("Disconnect") },
                            onClick = { menu = false; onBack() },
                        )
                    }
                }
            }
        }

        // Body.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Order matters: connecting wins over an error, and the listing is shown only when
            // neither applies.
            when {
                state.connecting -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text("Connecting…", modifier = Modifier.padding(top = 16.dp))
                }
                // The elvis is needed because state is a delegated property, so the null check
                // above does not smart-cast state.error.
                state.error != null -> EmptyState(
                    Icons.Outlined.CloudOff,
                    "Cannot open SFTP",
                    state.error ?: "",
                ) {
                    TextButton(onClick = { viewModel.connect() }) { Text("Retry") }
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // The fixed key keeps the filter row's item identity stable while the file
                        // items below change.
                        if (showFilter) {
                            item(key = "__filter") {
                                FilterField(viewModel, uiState, showFilterState)
                            }
                        }
                        // Items are keyed by path, so paths in visibleFiles must be unique,
                        // because LazyColumn rejects duplicate keys. Each row only sets a dialog
                        // target, and the dialogs are drawn after the Column.
                        items(state.visibleFiles, key = { it.path }) { file ->
                            FileRow(
                                file = file,
                                viewModel = viewModel,
                                onRename = { renaming = file },
                                onPermissions = { chmodding = file },
                                onDelete = { deleting = file },
                            )
                            HorizontalDivider()
                        }
                        // Waiting for loading to finish keeps a stale "Empty folder" from flashing
                        // while a listing is still on its way. With the filter row open, the
                        // wording says that nothing matched.
                        if (state.visibleFiles.isEmpty() && !state.loading) {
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

            // Drawn after the body content inside the same Box, so the thin bar overlays the top
            // of the list while loading.
            if (state.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
        }

        // Copied to a local val so the null check smart-casts for TransferItem.
        val transfer = state.transfer
        if (transfer != null) {
            Surface(tonalElevation = 3.dp) { TransferItem(transfer, viewModel) }
        }
    }

    if (creatingFolder) {
        TextFieldDialog(
            title = "New folder",
            label = "Name",
            initialValue = "",
            onConfirm = { viewModel.createDirectory(it) },
            onDismiss = { creatingFolder = false },
            confirmLabel = "Create",
            errorOf = ValidateNameFunction,
        )
    }
    // The dialog starts with the entry's current name. The target is captured, so later listing
    // changes do not retarget an open dialog.
    renaming?.let { target ->
        TextFieldDialog(
            title = "Rename",
            label = "Name",
            initialValue = target.name,
            onConfirm = { viewModel.rename(target, it) },
            onDismiss = { renaming = null },
            confirmLabel = "Rename",
            errorOf = ValidateNameFunction,
        )
    }
    // isValid accepts any non-empty run of the digits 0 to 7 and does not check the length. For
    // example, "644" and "0755" pass, and "" and "648" do not.
    chmodding?.let { target ->
        TextFieldDialog(
            title = "Permissions",
            label = "Octal mode, e.g. 644",
            initialValue = permissionsToOctal(target.permissions),
            onConfirm = { mode -> viewModel.changePermissions(target, mode) },
            onDismiss = { chmodding = null },
            confirmLabel = "Apply",
            isValid = { mode -> mode.isNotEmpty() && mode.all { it in '0'..'7' } },
        )
    }
    // A symlink is worded as a file even when it points to a directory. Only a real directory gets
    // the "everything in it" warning.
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

/**
 * One listing entry, with its own overflow-menu state. A click opens a directory or shows a file's
 * menu, a long click shows the menu for either, and a double click edits a file. Because
 * onDoubleClick is set, combinedClickable delays the single-click action until the double-click
 * timeout passes.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FileRow(
    file: RemoteFile,
    viewModel: SftpViewModel,
    onRename: () -> Unit,
    onPermissions: () -> Unit,
    onDelete: () -> Unit,
) {
    val menu = remember { mutableStateOf(false) }
    var openMenu by menu
    Box {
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
                        // The supporting line shows the path, permission string, formatted size
                        // and modification time, separated by three spaces.
                        append(file.path)
                        append("   ")
                        append(file.permissions)
                        append("   ")
                        append(formatSize(file.size))
                        append("   ")
                        append(formatTime(file.modifiedAt))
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
                    // Directories get no trailing button, so their menu opens only by long click.
                    IconButton(onClick = { openMenu = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Actions")
                    }
                }
            },
        )
        DropdownMenu(expanded = openMenu, onDismissRequest = { openMenu = false }) {
            // The menu state is passed down so each item can close the menu before it acts.
            FileRowMenuItems(file, viewModel, onRename, onPermissions, onDelete, menu)
        }
    }
}

/**
 * A plain menu entry whose icon is decorative (null content description), because the label
 * already names the action.
 */
@Composable
private fun MenuItem(label: String, icon: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        leadingIcon = { Icon(icon, contentDescription = null) },
    )
}

/**
 * A separate OS window for editing one file. The buffer starts from edited.text, and changed
 * compares the live buffer with that text, so it drives the title star, the status label, the Save
 * button and the discard prompt.
 */
@Composable
private fun TextEditorWindow(edited: EditedFile, onSave: (String) -> Unit, onClose: () -> Unit) {
    // Keyed on edited, so when the view model supplies a different EditedFile the buffer and the
    // discard flag reset to the new content.
    val text = remember(edited) { mutableStateOf(edited.text) }
    val confirmDiscard = remember(edited) { mutableStateOf(false) }
    // Recomputed on every recomposition. Typing a character and deleting it again makes changed
    // false again.
    val changed = text.value != edited.text

    // Never lose typed work without asking.
    fun close() {
        // Closes straight away when nothing changed. Otherwise it only raises the confirmation
        // dialog, and onClose then runs from its Discard button.
        if (changed) confirmDiscard.value = true else onClose()
    }

    // The window's own close button goes through close() too, so the same discard check applies.
    // For example, an edited notes.txt is titled "* notes.txt  -  " followed by its path.
    Window(
        onCloseRequest = ::close,
        state = rememberWindowState(size = DpSize(900.dp, 650.dp)),
        title = "${if (changed) "* " else ""}${edited.file.name}  -  ${edited.file.path}",
    ) {
        // onPreviewKeyEvent runs SaveShortcutHandler before the text field receives the key, and
        // it is rebuilt with the current changed flag, save callback and buffer on each
        // recomposition.
        Column(Modifier.fillMaxSize().background(NCColors.Background).onPreviewKeyEvent(SaveShortcutHandler(changed, onSave, text))) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (changed) "Edited - unsaved changes" else "Text editor",
                    color = if (changed) NCColors.Accent else NCColors.OnSurfaceVariant,
                    style = NCType.Label,
                    modifier = Modifier.weight(1f),
                )
                // Sends the current buffer. It is disabled while the buffer equals the loaded
                // text.
                Button(
                    onClick = { onSave(text.value) },
                    enabled = changed,
                    colors = ButtonDefaults.buttonColors(containerColor = NCColors.Surface, contentColor = NCColors.Foreground),
                ) { Text("Save") }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { close() },
                    colors = ButtonDefaults.buttonColors(containerColor = NCColors.Surface, contentColor = NCColors.Foreground),
                ) { Text("Close") }
            }
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxSize().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                textStyle = NCType.Mono.copy(color = NCColors.Foreground),
                cursorBrush = SolidColor(NCColors.Accent),
            )
        }
    }

    // Discard calls onClose without saving, and dismissing only hides the prompt so editing
    // continues.
    if (confirmDiscard.value) {
        ConfirmDialog(
            title = "Discard changes?",
            message = "Your edits to ${edited.file.name} are not saved.",
            destructive = true,
            confirmLabel = "Discard",
            onDismiss = { confirmDiscard.value = false },
            onConfirm = onClose,
        )
    }
}

/**
 * onCheckedChange is null, so the checkbox is display-only, and the click is handled by the menu
 * item that contains it.
 */
@Composable
private fun ShowHiddenCheckbox(state: State<SftpUiState>) {
    Checkbox(checked = state.value.showHidden, onCheckedChange = null)
}

/**
 * Lowercases the enum constant's name as it stands, so a constant named SIZE reads "Sort by size",
 * and underscores stay.
 */
@Composable
private fun SortLabel(sort: SftpSort) {
    val label = sort.name.lowercase()
    Text("Sort by $label")
}

/**
 * The progress strip for the single active transfer, with a Cancel button that calls
 * cancelTransfer.
 */
@Composable
private fun TransferItem(transfer: Transfer, viewModel: SftpViewModel) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (if (transfer.isUpload) "Uploading " else "Downloading ") + transfer.name,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = viewModel::cancelTransfer) { Text("Cancel") }
        }

        // A determinate bar needs a positive total. For example, 512 of 2048 bytes gives 0.25, and
        // coerceIn clamps the fraction to 1 if transferred ever exceeds total.
        if (transfer.total > 0) {
            // The lambda is remembered per Transfer instance, and the indicator reads it when it
            // draws.
            val progress = remember(transfer) {
                { (transfer.transferred.toFloat() / transfer.total).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                formatSize(transfer.transferred) + " of " + formatSize(transfer.total),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Total size unknown: show an indeterminate bar.
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                formatSize(transfer.transferred),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Trims before creating, so " logs " becomes "logs".
 */
private fun onCreateDirectory(viewModel: SftpViewModel, input: String) {
    viewModel.createDirectory(input.trim())
}

private fun onRename(viewModel: SftpViewModel, file: RemoteFile, input: String) {
    viewModel.rename(file, input.trim())
}

/**
 * Exactly three or four octal digits: "755" and "0755" match, while "75" and "789" do not.
 */
private val permissionsPattern = Regex("[0-7]{3,4}")

/**
 * Returns null for valid input, otherwise the error text. The input is trimmed first, so " 644 "
 * is accepted.
 */
private fun validatePermissions(input: String): String? =
    when {
        input.trim().matches(permissionsPattern) -> null
        else -> "Use 3 or 4 octal digits"
    }

/**
 * Trims the same way validatePermissions does, so input that passed validation is sent without its
 * spaces.
 */
private fun onChangePermissions(
    viewModel: SftpViewModel,
    file: RemoteFile,
    input: String,
) {
    viewModel.changePermissions(file, input.trim())
}

/*
 * Long names are shortened in the middle, so the start and the extension
 * stay visible.
 */
@Composable
private fun FileName(file: RemoteFile) {
    Text(
        file.name,
        maxLines = 1,
        overflow = TextOverflow.MiddleEllipsis,
    )
}

/**
 * Size is omitted for directories. The time uses the default locale's short date and time style,
 * and the permission string comes last.
 */
@Composable
private fun FileDetails(file: RemoteFile) {
    Text(
        buildString {
            if (!file.isDirectory) {
                append(formatSize(file.size))
                append("  ")
            }
            append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(file.modifiedAt)))
            append("  ")
            append(file.permissions)
        },
        maxLines = 1,
        style = monoStyle.copy(fontSize = MaterialTheme.typography.bodySmall.fontSize),
    )
}

/** Type icon of a remote entry: folder, link or plain file. */
@Composable
private fun FileRowIcon(file: RemoteFile) {
    // The directory test comes first, so an entry flagged both as a directory and as a symlink
    // shows the folder icon. Only directories get the primary tint.
    val icon = when {
        file.isDirectory -> Icons.Filled.Folder
        file.isSymlink -> Icons.Filled.Link
        else -> Icons.AutoMirrored.Filled.InsertDriveFile
    }
    val tint = if (file.isDirectory) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(icon, null, tint = tint)
}

/**
 * Sets the shared menu state. The description includes the file name so each row's button is
 * distinguishable to screen readers.
 */
@Composable
private fun MoreActionsButton(file: RemoteFile, menu: MutableState<Boolean>) {
    IconButton(onClick = { menu.value = true }) {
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
    // Editing and opening are only offered for non-directories. Directories get Download, Copy
    // path, Rename, Permissions and Delete.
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
    // A directory goes to a chosen local folder through download, and a file goes to a chosen save
    // path through downloadTo. A cancelled chooser returns null, and nothing happens.
    MenuItem("Download…", Icons.Filled.Download, onClick = {
        menu.value = false
        if (file.isDirectory) {
            chooseDirectory("Download ${file.name} to")?.let { viewModel.download(file, it) }
        } else {
            chooseFileToSave("Download ${file.name}", safeLocalName(file.name))?.let {
                viewModel.downloadTo(file, it)
            }
        }
    })
    // Each entry closes the menu first, then acts. Rename, Permissions and Delete only report back
    // through callbacks, so the screen opens the matching dialog.
    MenuItem("Copy path", Icons.Filled.ContentCopy, onClick = { menu.value = false; copyToClipboard(file.path) })
    MenuItem("Rename", Icons.Filled.DriveFileRenameOutline, onClick = { menu.value = false; onRename() })
    MenuItem("Permissions", Icons.Filled.Lock, onClick = { menu.value = false; onPermissions() })
    MenuItem("Delete", Icons.Filled.Delete, onClick = { menu.value = false; onDelete() })
}

/**
 * A decorative icon with no content description, for menu entries whose label already names the
 * action.
 */
@Composable
private fun menuItemIcon(icon: ImageVector) =
    Icon(icon, contentDescription = null)

/**
 * Body of the in-app text editor: a status row with Save and Close buttons,
 * followed by a scrollable monospace editing area.
 */
@Composable
private fun textEditorContent(
    text: MutableState<String>,
    modified: Boolean,
    onSave: (String) -> Unit,
    confirmDiscard: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Closing with unsaved changes asks for confirmation first.
    fun requestClose() {
        // Closes only when nothing is modified. Otherwise it raises the caller's discard
        // confirmation.
        if (modified) confirmDiscard.value = true else onClose()
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (modified) "Modified" else "Saved",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
            )
            // Sends the current buffer, and is only enabled while modified is true.
            TextButton(onClick = { onSave(text.value) }, enabled = modified) { Text("Save (encrypt + upload)", style = MaterialTheme.typography.labelSmall) }
            TextButton(onClick = ::requestClose) { Text("Close", style = MaterialTheme.typography.labelSmall) }
        }
        HorizontalDivider()
        // Scrolls both ways, and the padding sits inside the scroll modifiers, so it scrolls along
        // with the text.
        BasicTextField(
            value = text.value,
            onValueChange = { text.value = it },
            textStyle = monoStyle.copy(color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
        )
    }
}

// Overflow menu content: hidden-files toggle, filter entry and one radio item per sort order.
@Composable
private fun SftpDropdownMenuContent(
    viewModel: SftpViewModel,
    state: State<SftpUiState>,
    menu: MutableState<Boolean>,
    showFilter: MutableState<Boolean>
) {
    // Sends the inverted flag and leaves the menu open, so the checkbox visibly updates in place.
    DropdownMenuItem(
        { Text("Show hidden files") },
        { viewModel.setShowHidden(!state.value.showHidden) },
        leadingIcon = { ShowHiddenCheckbox(state) }
    )
    // Closes the menu and shows the filter row at the top of the list.
    DropdownMenuItem(
        { Text("Filter files") },
        {
            menu.value = false
            showFilter.value = true
        },
        leadingIcon = { Icon(Icons.Default.Search, null) }
    )
    HorizontalDivider()
    // One radio item per SftpSort entry. The one equal to the current sort is selected, and
    // picking one sets the sort and closes the menu.
    SftpSort.entries.forEach { sort ->
        DropdownMenuItem(
            { SortLabel(sort) },
            {
                viewModel.setSort(sort)
                menu.value = false
            },
            leadingIcon = {
                RadioButton(
                    selected = state.value.sort == sort,
                    onClick = null
                )
            }
        )
    }
}

/**
 * The method reference is remembered per view model, so recomposition hands the button the same
 * onClick instance.
 */
@Composable
private fun SftpActionButton(viewModel: SftpViewModel) {
    Button(onClick = remember(viewModel) { viewModel::refresh }) { Text("Action") }
}

@Composable
private fun FilterClearIcon(
    viewModel: SftpViewModel,
    showFilter: MutableState<Boolean>
) {
    // Clearing resets the filter text and hides the row together. SftpFileList keeps the field
    // visible while any filter text remains, so hiding it alone would not remove it there.
    IconButton(
        onClick = remember(viewModel) {
            {
                viewModel.setFilter("")
                showFilter.value = false
            }
        }
    ) { Icon(Icons.Default.Close, null) }
}

@Composable
private fun FilterField(
    viewModel: SftpViewModel,
    state: State<SftpUiState>,
    showFilter: MutableState<Boolean>
) {
    // The field shows state.value.filter, and each keystroke goes to setFilter, so the displayed
    // text is whatever the view model stores.
    OutlinedTextField(
        value = state.value.filter,
        onValueChange = remember(viewModel) { viewModel::setFilter },
        singleLine = true,
        placeholder = { Text("Filter files") },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = { FilterClearIcon(viewModel, showFilter) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
    )
}

@Composable
private fun EmptyFolderText(state: State<SftpUiState>) {
    // An empty files list means the folder itself is empty. Otherwise, files exist but the filter
    // hides them all.
    Text(
        text = if (state.value.files.isEmpty()) {
            "This folder is empty. Drop files here to upload."
        } else {
            "No matching files"
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(24.dp)
    )
}

/**
 * Adds the listing's items to the given LazyListScope. It reads state.value when it is called, so
 * the items reflect the state as of that call. The filter field appears while toggled on or while
 * filter text remains. The empty message is added before the rows whenever visibleFiles is empty.
 */
private fun SftpFileList(
    showFilter: MutableState<Boolean>,
    state: State<SftpUiState>,
    viewModel: SftpViewModel,
    renaming: MutableState<RemoteFile?>,
    chmodding: MutableState<RemoteFile?>,
    deleting: MutableState<RemoteFile?>,
    lazyColumn: LazyListScope
) {
    if (showFilter.value || state.value.filter.isNotEmpty()) {
        lazyColumn.item {
            FilterField(viewModel, state, showFilter)
        }
    }
    if (state.value.visibleFiles.isEmpty()) {
        lazyColumn.item {
            EmptyFolderText(state)
        }
    }
    lazyColumn.items(
        state.value.visibleFiles,
        key = { it.path },
        itemContent = { remoteFile ->
            sftpFileItemContent(
                file = remoteFile,
                viewModel = viewModel,
                renaming = renaming,
                chmodding = chmodding,
                deleting = deleting
            )
        },
        contentType = { null }
    )
}

/** One file row of SftpFileList; the dialogs' targets are set through the row's callbacks. */
@Composable
private fun sftpFileItemContent(
    file: RemoteFile,
    viewModel: SftpViewModel,
    renaming: MutableState<RemoteFile?>,
    chmodding: MutableState<RemoteFile?>,
    deleting: MutableState<RemoteFile?>
) {
    // Builds the row's three callbacks from the file and the matching dialog state, through
    // RenameAction, ChmodAction and DeleteAction.
    FileRow(file, viewModel, RenameAction(file, renaming), ChmodAction(file, chmodding), DeleteAction(file, deleting))
}

/** Date and time of a listing entry, from milliseconds since the epoch. */
private fun formatTime(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))
