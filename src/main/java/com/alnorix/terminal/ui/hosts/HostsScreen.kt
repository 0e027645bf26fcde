/*
 * Renders the host list screen: a searchable, grouped list of saved hosts with quick connect,
 * keyboard shortcuts, per-row actions and a delete confirmation, and imports ssh config files into
 * the host store. HostsScreen owns the screen's state holders and passes them into
 * hostsListContent, so rows and fields write straight back into that state. A non-null editing
 * value swaps the whole screen for HostEditorScreen until its onDone clears it. Rows report
 * selection, connect and menu actions through callbacks, and deletion goes through pendingDelete
 * and a confirm dialog. Config import parses and resolves on the IO dispatcher, then saves all
 * hosts in one call and shows a summary message.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.data.SshConfigImporter
import com.alnorix.terminal.ssh.QuickConnect
import com.alnorix.terminal.ui.components.ConfirmDialog
import com.alnorix.terminal.ui.components.HostAvatar
import com.alnorix.terminal.ui.components.chooseFileToOpen
import com.alnorix.terminal.ui.theme.monoStyle
import java.io.File
import java.util.SortedMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only editing uses rememberSaveable, so an open editor survives configuration changes; every
 * other piece of screen state below uses plain remember.
 */
@Composable
fun HostsScreen(container: AppContainer) {
    // Id of the host being edited; an empty string means a new host.
    val editingState = rememberSaveable { mutableStateOf<String?>(null) }
    var editing by editingState
    if (editing != null) {
        // takeIf maps the empty string from Ctrl+N to a null host; any other value is the id of
        // the host to edit.
        HostEditorScreen(container, host = editing?.takeIf { it.isNotEmpty() }, onDone = { editing = null })
        // Returning here drops the list's remembered state from composition, so query, selection
        // and quick-connect text start empty again once onDone sets editing back to null.
        return
    }

    val hostsState = container.hosts.hosts.collectAsState()
    val hosts by hostsState
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val quickConnectState = remember { mutableStateOf("") }
    val quickConnectErrorState = remember { mutableStateOf(false) }
    val pendingDeleteState = remember { mutableStateOf<Host?>(null) }
    var pendingDelete by pendingDeleteState
    val selectedIdState = remember { mutableStateOf<String?>(null) }
    var selectedId by selectedIdState
    val menuState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    var listFocused by remember { mutableStateOf(false) }
    // Focus goes to the list box once, on first composition, so the shortcuts work at once;
    // runCatching swallows a failing request.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Recomputed only when hosts or query change. A blank query keeps every host; otherwise a host
    // stays if the lowercased query is a substring of its label, hostname, username, group or any
    // tag. Hosts are sorted by lowercased display name, bucketed by trimmed group, and buckets are
    // ordered with the empty group compared as "~", which sorts after lowercase letters: groups
    // "", "db" and "web" come out as db, web, then ungrouped. The second comparator keeps a real
    // "~" group apart from the empty one.
    val filtered = remember(hosts, query) {
        val q = query.trim().lowercase()
        hosts.filter { h ->
            q.isEmpty() || listOf(h.label, h.hostname, h.username, h.group, *h.tags.toTypedArray())
                .any { it.lowercase().contains(q) }
        }.sortedBy { it.displayName.lowercase() }.groupBy { it.group.trim() }
            .toSortedMap(compareBy({ it.ifEmpty { "~" } }, { it }))
    }

    // onFocusChanged sits before focusRequester and focusable, so hasFocus reports focus on this
    // box or on anything inside it.
    Box(
        Modifier
            .fillMaxSize()
            .onFocusChanged { listFocused = it.hasFocus }
            .focusRequester(focus).focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                when {
                    // Ctrl+N opens an empty editor wherever focus is.
                    e.isCtrlPressed && e.key == Key.N -> { editing = ""; true }
                    // Delete asks to remove the selected host.
                    e.key == Key.Delete && listFocused -> {
                        // The event is consumed only when the selected id matches a current host;
                        // with nothing selected, pendingDelete stays null and Delete passes on.
                        pendingDelete = hosts.firstOrNull { it.id == selectedId }
                        pendingDelete != null
                    }
                    // Enter opens the selected host.
                    e.key == Key.Enter && listFocused && selectedId != null -> {
                        // An id whose host is gone matches nothing, so nothing opens, yet Enter is
                        // still consumed.
                        hosts.firstOrNull { it.id == selectedId }?.let { container.launcher.openHost(it) }
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        // Content width is capped at 900 dp and centred by the box's TopCenter alignment.
        LazyColumn(Modifier.widthIn(max = 900.dp).fillMaxSize()) {
            hostsListContent(
                filtered, container, editingState, menuState, scope, quickConnectState, quickConnectErrorState,
                hostsState, queryState, selectedIdState, focus, pendingDeleteState,
            )
        }
    }

    // The dialog shows while pendingDelete holds a host. The confirm action deletes by id and
    // clears the selection if it pointed at that host, so Enter and Delete stop resolving a
    // removed id; the other action clears pendingDelete.
    pendingDelete?.let { host ->
        ConfirmDialog(
            "Delete " + host.displayName + "?",
            "The host and its saved password are removed. Keys in the keychain are kept.",
            "Delete",
            {
                container.hosts.delete(host.id)
                if (selectedId == host.id) {
                    selectedId = null
                }
            },
            { pendingDelete = null },
            true,
        )
    }
}

/**
 * Emits the list items in order: header, quick-connect field, then either the search field or the
 * empty state, then each group with its rows. The choice between search field and empty state
 * reads the full host list, not the filtered groups, so a query that matches nothing keeps the
 * search field visible.
 */
private fun LazyListScope.hostsListContent(
    groups: SortedMap<String, List<Host>>,
    container: AppContainer,
    editing: MutableState<String?>,
    menu: MutableState<Boolean>,
    scope: CoroutineScope,
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
    hosts: State<List<Host>>,
    query: MutableState<String>,
    selectedId: MutableState<String?>,
    focus: FocusRequester,
    pendingDelete: MutableState<Host?>,
) {
    item { HostsHeader(container, editing, menu, scope) }
    item { quickConnectField(container, quickConnect, quickConnectError) }
    if (hosts.value.isNotEmpty()) {
        item { searchField(query) }
    } else {
        item { emptyHostsState(container) }
    }
    groups.forEach { (group, groupHosts) ->
        // No header for a single ungrouped bucket; any named group gets a
        // section label.
        if (groups.size > 1 || group.isNotEmpty()) {
            // The prefix marks header keys, since every key in one LazyColumn must be distinct.
            item(key = "group:$group") { groupHeader(group) }
        }
        items(
            count = groupHosts.size,
            // Stable per-host key.
            key = { idx -> hostKey(groupHosts[idx]) },
        ) { idx ->
            val host = groupHosts[idx]
            // Selecting sets the shared selectedId and pulls focus back to the list box, so Delete
            // and Enter apply to that row even after a click elsewhere on the screen.
            HostRow(
                host = host,
                selected = selectedId.value == host.id,
                onSelect = {
                    selectedId.value = host.id
                    runCatching { focus.requestFocus() }
                },
                onConnect = OpenHostAction(container, host),
                onSftp = { container.navigator.openSftp(host.id) },
                onTunnel = { container.launcher.openTunnel(host) },
                onEdit = { editing.value = host.id },
                onDuplicate = DuplicateHostAction(container, host),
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
    // Parts are added in display order and joined with a spaced middle dot.
    val parts = buildList {
        if (host.protocol == Protocol.TELNET) add("telnet")
        // The address is added when the host has a non-blank label or a port other than its
        // protocol's default; an unlabeled host on the default port leaves it out.
        if (host.label.isNotBlank() || host.port != host.protocol.defaultPort) add(host.address)
        if (host.identityId != null) add("identity")
        if (host.jumpHostId != null) add("via jump host")
        // Every forward is counted here, enabled or not.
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
private fun hostAvatar(host: Host) {
    HostAvatar(host)
}

/**
 * The row tints with secondaryContainer when selected and stays transparent otherwise; its menu
 * flag is remembered per row, so each row's overflow menu opens and closes on its own.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun HostRow(
    host: Host,
    selected: Boolean,
    onSelect: () -> Unit,
    onConnect: () -> Unit,
    onSftp: () -> Unit,
    onTunnel: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
) {
    val menu = remember { mutableStateOf(false) }
    // Single tap selects; double tap connects.
    ListItem(
        modifier =
            Modifier.combinedClickable(
                onClick = onSelect,
                onDoubleClick = onConnect,
            ),
        colors =
            ListItemDefaults.colors(
                containerColor =
                    if (selected) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        Color.Transparent
                    },
            ),
        leadingContent = { hostAvatar(host) },
        headlineContent = { hostNameText(host) },
        supportingContent = { hostDetailsText(host) },
        trailingContent = {
            HostRowActions(host, onConnect, menu, onSftp, onTunnel, onEdit, onDuplicate, onDelete)
        },
    )
}

/** Validate + use the quick-connect string; flags an error if it doesn't parse. */
internal fun submitQuickConnect(
    container: AppContainer,
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
) {
    // The trimmed text is both validated and launched, so surrounding spaces never reach the
    // launcher. Each submit resets the error flag from this result; on failure the typed text
    // stays for correction, on success it is cleared before launching.
    val spec = quickConnect.value.trim()
    val valid = QuickConnect.parse(spec) != null
    quickConnectError.value = !valid
    if (valid) {
        quickConnect.value = ""
        container.launcher.openQuickConnect(spec)
    }
}


/**
 * Import an ssh config file into the host list, matching its IdentityFiles against
 * the vault keys by fingerprint.
 */
internal fun importConfig(scope: CoroutineScope, container: AppContainer, file: File) {
    // Runs in the caller's scope. parseImportedConfig returns a Result, and a failure shows its
    // message, or a generic one, and ends the import before anything is saved.
    scope.launch {
        // Heavy part (file read + IdentityFile parse) off the main thread.
        val parsed = withContext(Dispatchers.IO) { parseImportedConfig(file, container) }
            .getOrElse { failure ->
                container.showMessage(failure.message ?: "Import failed")
                return@launch
            }

        // Key writes and host building, also off the main thread.
        val byFingerprint = container.keys.keys.value.associateBy { it.fingerprint }.toMutableMap()
        // resolveImportedHosts fills this map and protectedKeys; both start empty for each import.
        val keyForPath = mutableMapOf<String, String?>()
        val protectedKeys = mutableListOf<String>()
        val builtHosts =
            withContext(Dispatchers.IO) {
                resolveImportedHosts(parsed, keyForPath, byFingerprint, container, protectedKeys)
            }

        // All built hosts are saved in one call, after resolution finishes and outside the IO
        // context.
        container.hosts.saveAll(builtHosts)
        val skipped = if (parsed.skipped.isEmpty()) "" else " (${parsed.skipped.size} entries skipped)"
        // IdentityFiles encrypted with a passphrase aren't imported (we don't guess their
        // secret) — tell the user which to add by hand so those hosts can actually connect.
        val needsAttention =
            if (protectedKeys.isEmpty()) "" else ". Add these passphrase-protected keys in Vault: " + protectedKeys.distinct().joinToString()
        // The count comes from parsed.hosts, and protected key names are deduplicated: 3 hosts, 1
        // skipped entry and key a listed twice give "Imported 3 hosts (1 entries skipped). Add
        // these passphrase-protected keys in Vault: a".
        container.showMessage("Imported ${parsed.hosts.size} hosts$skipped$needsAttention")
    }
}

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
        // The TopStart box anchors the dropdown to the overflow button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "More") }
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
            ) {
                HostRowMenuItems(host, onSftp, onTunnel, onEdit, onDuplicate, onDelete, menu)
            }
        }
    }
}

/** Host row's menu items. SFTP appears only for SSH hosts, Tunnel only for SSH hosts with an
 * enabled port forward; Edit / Duplicate / Delete always render. */
@Composable
private fun ColumnScope.HostRowMenuItems(
    host: Host,
    onSftp: () -> Unit,
    onTunnel: () -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
) {
    // Each item closes the menu before running its action, so the menu does not stay open behind
    // what the action brings up, such as the editor or the delete dialog.
    if (host.protocol == Protocol.SSH) {
        DropdownMenuItem(text = { Text("SFTP") }, onClick = { menu.value = false; onSftp() })
    }
    if (host.protocol == Protocol.SSH && host.portForwards.any { it.enabled }) {
        DropdownMenuItem(text = { Text("Tunnel") }, onClick = { menu.value = false; onTunnel() })
    }
    DropdownMenuItem(text = { Text("Edit") }, onClick = { menu.value = false; onEdit() })
    DropdownMenuItem(text = { Text("Duplicate") }, onClick = { menu.value = false; onDuplicate() })
    DropdownMenuItem(text = { Text("Delete") }, onClick = { menu.value = false; onDelete() })
}

/** Items of the hosts screen's overflow menu: the ssh config import. */
@Composable
internal fun ColumnScope.HostsDropdownItems(
    scope: CoroutineScope,
    container: AppContainer,
    menuExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Import ssh config") },
        onClick = remember {
            {
                menuExpanded.value = false
                // Start the chooser in the default ssh config directory when it exists.
                val parent = SshConfigImporter.defaultConfigFile().parentFile
                // With no parent or no such directory the chooser starts from null; a null result
                // from the chooser means nothing was picked, and nothing is imported.
                val start = parent?.takeIf { it.isDirectory }
                val file = chooseFileToOpen("Import ssh config", emptyList(), start)
                if (file != null) importConfig(scope, container, file)
            }
        },
        leadingIcon = {
            Icon(Icons.Filled.FileOpen, contentDescription = "Import ssh config")
        },
    )
}
