package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.alnorix.terminal.data.Host

// Action buttons and the overflow menu at the end of a host row.
@Composable
private fun HostRowActions(
    host: Host,
    onConnect: () -> Unit,
    menu: MutableState<Boolean>,
    onSftp: () -> Unit,
    onTunnel: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onConnect) { Icon(Icons.Filled.OpenInNew, "Connect") }
        // The Box lets the DropdownMenu anchor to the overflow button, so the menu opens at that
        // button rather than elsewhere in the row.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "More") }
            // Expansion follows the caller-owned state, so the caller can reset it. Tapping
            // outside or pressing back sets it false.
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
            ) {
                // The items share this state, so any change they make also opens or closes this
                // menu.
                HostRowMenuItems(host, onSftp, onTunnel, onEdit, onDuplicate, onDelete, menu)
            }
        }
    }
}
