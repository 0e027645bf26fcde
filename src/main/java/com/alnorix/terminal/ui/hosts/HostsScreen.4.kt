package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.ui.components.HostAvatar
import com.alnorix.terminal.ui.theme.monoStyle
import kotlinx.coroutines.CoroutineScope
import java.util.SortedMap

private fun androidx.compose.foundation.lazy.LazyListScope.hostsListContent(
    groups: SortedMap<String, List<Host>>,
    container: AppContainer,
    editing: MutableState<Host?>,
    menu: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    quickConnect: MutableState<Boolean>,
    quickConnectError: MutableState<String?>,
    hosts: State<List<Host>>,
    query: MutableState<String>,
    selectedId: MutableState<String?>,
    focus: FocusRequester,
    pendingDelete: MutableState<Host?>,
) {
    item { hostsHeaderItem(container, editing, menu, scope) }
    item { quickConnectItem(container, quickConnect, quickConnectError) }
    // The search field and the empty-state item are never both shown. Which one appears depends on
    // the full host list.
    if (currentHosts(hosts).isNotEmpty()) {
        item { searchItem(query) }
    } else {
        item { emptyHostsItem(container) }
    }
    // Sections follow the SortedMap's key order, not the order of the hosts.
    groups.forEach { (group, groupHosts) ->
        // No header for a single ungrouped bucket; any named group gets a
        // section label.
        if (groups.size > 1 || group.isNotEmpty()) {
            // When there is more than one group, the ungrouped bucket also gets a header, with an
            // empty name.
            item(key = "group:$group") { groupHeaderItem(group) }
        }
        items(
            count = groupHosts.size,
            // Stable per-host key.
            key = { idx -> hostKey(groupHosts[idx]) },
        ) { idx ->
            val host = groupHosts[idx]
            HostRow(
                host = host,
                selected = selectedId.value == host.id,
                onClick = {
                    selectedId.value = host.id
                    runCatching { focus.requestFocus() }
                },
                onSftp = { container.openSftp(host) },
                onTunnel = { container.openTunnel(host) },
                onEdit = { editing.value = host },
                onDuplicate = { container.duplicateHost(host) },
                onDelete = { pendingDelete.value = host },
            )
        }
    }
}

// Host name line, kept to one ellipsized line.
@Composable
private fun hostNameText(host: Host) {
    Text(
        host.displayName,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Connection detail line: protocol, address, identity, jump host, forwards
// and tags. Nothing is shown when there are no details.
@Composable
private fun hostDetailsText(host: Host) {
    val parts = buildList {
        // Only telnet is marked here, so other protocols add no protocol entry.
        if (host.protocol == Protocol.TELNET) add("telnet")
        // The address appears only when a label is set or the port differs from the protocol
        // default. An unlabeled host on its default port shows no address here.
        if (host.label.isNotBlank() || host.port != host.protocol.defaultPort) add(host.address)
        if (host.identityId != null) add("identity")
        if (host.jumpHostId != null) add("via jump host")
        // Every forward is counted, including disabled ones. So a host with two disabled forwards
        // shows "2 forward(s)" but gets no Tunnel item.
        if (host.portForwards.isNotEmpty()) add("${host.portForwards.size} forward(s)")
        host.tags.forEach { add("#$it") }
    }
    // Details use the monospace style.
    if (parts.isNotEmpty()) Text(
        parts.joinToString("  ·  "),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = monoStyle,
    )
}

// Leading avatar of the host row.
@Composable
private fun hostAvatar(host: com.alnorix.terminal.data.Host) {
    HostAvatar(host)
}

/** Host row's menu items. Each action closes the menu, then runs its
 * callback. SFTP appears only for SSH hosts, Tunnel only for SSH hosts with
 * an enabled port forward; Edit / Duplicate / Delete always render. */
@Composable
private fun ColumnScope.hostActionsMenu(
    host: com.alnorix.terminal.data.Host,
    onSftp: () -> Unit,
    onTunnel: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
) {
    if (host.protocol == com.alnorix.terminal.data.Protocol.SSH) {
        DropdownMenuItem(
            text = { Text(mkSftpText) },
            onClick = { menu.value = false; onSftp() },
            leadingIcon = { Icon(mkIcFolderOpen, contentDescription = null) },
        )
    }
    if (host.protocol == com.alnorix.terminal.data.Protocol.SSH && host.portForwards.any { it.enabled }) {
        DropdownMenuItem(
            text = { Text(mkTunnelText) },
            onClick = { menu.value = false; onTunnel() },
            leadingIcon = { Icon(mkIcTunnel, contentDescription = null) },
        )
    }
    DropdownMenuItem(
        text = { Text(mkMenuEdit) },
        onClick = { menu.value = false; onEdit() },
        leadingIcon = { Icon(mkIcEdit, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(mkMenuDuplicate) },
        onClick = { menu.value = false; onDuplicate() },
        leadingIcon = { Icon(mkIcContentCopy, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text(mkMenuDelete) },
        onClick = { menu.value = false; onDelete() },
        leadingIcon = { Icon(mkIcDelete, contentDescription = null) },
    )
}
