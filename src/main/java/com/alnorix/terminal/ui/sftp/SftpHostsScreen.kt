/*
 * Renders a Compose host picker for the SFTP tab. It collects two flows from the AppContainer, the
 * saved hosts and the ids of connected hosts, and on each recomposition derives two disjoint lists
 * from the SSH hosts: connected ones and the rest matched against the search text. Both lists feed
 * one LazyColumn under section headers, with each row drawn by SftpHostRow. Tapping a row passes
 * its Host to the caller's onOpen callback.
 */
package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.components.HostAvatar
import com.alnorix.terminal.ui.components.SectionHeader
import com.alnorix.terminal.ui.theme.monoStyle
import java.util.Locale

/** Lists the SSH hosts for SFTP: hosts with an open connection first, then the rest, filterable by search. */
@Composable
fun SftpHostsScreen(container: AppContainer, onOpen: (Host) -> Unit) {
    // collectAsState makes the screen recompose whenever the host list or the connected-id set
    // changes, so the filtered lists below are rebuilt from fresh values each time.
    val hosts by container.hosts.hosts.collectAsState()
    val connected by container.launcher.connectedHostIds.collectAsState()
    // The query is held only in remembered composition state.
    var query by remember { mutableStateOf("") }

    val sshHosts = hosts.filter { it.protocol == Protocol.SSH }
    val openNow = sshHosts.filter { it.id in connected }
    // Trimming and lowercasing with Locale.ROOT keeps matching case-insensitive and independent of
    // the device language; for example, " Web " becomes "web" and matches a display name
    // "Prod-WEB".
    val needle = query.trim().lowercase(Locale.ROOT)
    // Connected hosts are removed here so no host shows in both sections, and the search applies
    // only to this list; connected hosts stay visible whatever the query. The most recently
    // connected hosts sort first.
    val filtered = sshHosts
        .filter { it.id !in connected }
        .filter {
            needle.isEmpty() ||
                it.displayName.lowercase(Locale.ROOT).contains(needle) ||
                it.hostname.lowercase(Locale.ROOT).contains(needle)
        }
        .sortedByDescending { it.lastConnectedAt }

    Column(Modifier.fillMaxSize()) {
        Text(
            "SFTP",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
        )
        // The empty state appears only when there are no SSH hosts at all; if the search matches
        // nothing, the list shows just the search field and any open hosts.
        if (sshHosts.isEmpty()) {
            EmptyState(
                icon = Icons.Default.FolderOpen,
                title = "Browse files on your servers",
                body = "Add an SSH host first. Upload, download, edit text files, " +
                    "rename and change permissions over the same secure connection.",
            )
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // The search field is the first lazy item, so it scrolls away with the rows.
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = { Text("Search hosts…") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                if (openNow.isNotEmpty()) {
                    item { SectionHeader("Open tab") }
                    // LazyColumn keys must be unique across the whole list, and the "open-" prefix
                    // keeps these keys apart from the plain ids used in the Hosts section.
                    items(openNow, key = { "open-${it.id}" }) { SftpHostRow(it, onOpen) }
                }
                if (filtered.isNotEmpty()) {
                    item { SectionHeader("Hosts") }
                    items(filtered, key = { it.id }) { SftpHostRow(it, onOpen) }
                }
            }
        }
    }
}

@Composable
private fun SftpHostRow(host: Host, onOpen: (Host) -> Unit) {
    // Name and address are each cut to one ellipsized line, and the whole item is clickable.
    ListItem(
        headlineContent = { Text(host.displayName, overflow = TextOverflow.Ellipsis, maxLines = 1) },
        supportingContent = {
            Text(
                text = host.address,
                style = monoStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        leadingContent = { HostAvatar(host) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.NavigateNext, null) },
        modifier = Modifier.clickable { onOpen(host) },
    )
}
