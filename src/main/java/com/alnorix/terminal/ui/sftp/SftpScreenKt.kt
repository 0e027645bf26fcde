package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.ssh.RemoteFile

// Overflow menu content: hidden-files toggle, filter entry and one radio item per sort order.
@Composable
private fun SftpDropdownMenuContent(
    viewModel: SftpViewModel,
    state: State<SftpUiState>,
    menu: MutableState<Boolean>,
    showFilter: MutableState<Boolean>
) {
    DropdownMenuItem(
        { Text("Show hidden files") },
        { viewModel.setShowHidden(!sftpState(state).showHidden) },
        leadingIcon = { ShowHiddenLabel(state) }
    )
    DropdownMenuItem(
        { Text("Filter files") },
        {
            // The menu closes first so it does not stay open over the filter field.
            setMenuExpanded(menu, false)
            setFilterShown(showFilter, true)
        },
        leadingIcon = { Icon(Icons.Default.Search, null) }
    )
    androidx.compose.material3.HorizontalDivider()
    SftpSort.entries.forEach { sort ->
        DropdownMenuItem(
            { SortLabel(sort) },
            {
                viewModel.setSort(sort)
                setMenuExpanded(menu, false)
            },
            leadingIcon = {
                RadioButton(
                    selected = sftpState(state).sort == sort,
                    onClick = null
                )
            }
        )
    }
}

@Composable
private fun SftpActionButton(viewModel: SftpViewModel) {
    androidx.compose.material3.Button(onClick = remember(viewModel) { viewModel::refresh }) { Text("Action") }
}

@Composable
private fun FilterClearIcon(
    viewModel: SftpViewModel,
    showFilter: MutableState<Boolean>
) {
    IconButton(
        onClick = remember(viewModel) {
            {
                // Both steps are needed: hiding alone would leave the field shown, because
                // non-empty filter text keeps it in the list.
                viewModel.setFilter("")
                setFilterShown(showFilter, false)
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
    OutlinedTextField(
        value = sftpState(state).filter,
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
    Text(
        text = if (sftpState(state).files.isEmpty()) {
            "This folder is empty. Drop files here to upload."
        } else {
            "No matching files"
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(24.dp)
    )
}

private fun SftpFileList(
    showFilter: MutableState<Boolean>,
    state: State<SftpUiState>,
    viewModel: SftpViewModel,
    renaming: MutableState<RemoteFile?>,
    chmodding: MutableState<RemoteFile?>,
    deleting: MutableState<RemoteFile?>,
    lazyColumn: LazyListScope
) {
    // The field also stays while filter text is non-empty, so an active filter is never hidden
    // from view even after showFilter turns false.
    if (isFilterShown(showFilter) || sftpState(state).filter.isNotEmpty()) {
        lazyColumn.item {
            FilterField(viewModel, state, showFilter)
        }
    }
    // The check is on visibleFiles, so this row also appears when the filter or hidden-file
    // setting removes every file. The text then tells an empty folder apart from filtered-out
    // files.
    if (sftpState(state).visibleFiles.isEmpty()) {
        lazyColumn.item {
            EmptyFolderText(state)
        }
    }
    // Keys must be unique within the list, and a repeated path would make the lazy list throw.
    // Keying by path also keeps each row's state attached to its file when sorting or filtering
    // reorders the list.
    lazyColumn.items(
        sftpState(state).visibleFiles,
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
