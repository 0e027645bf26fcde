package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.ui.components.ConfirmDialog

@Composable
fun HostsScreen(container: AppContainer) {
    // Id of the host being edited; an empty string means a new host.
    val editingState = rememberSaveable { mutableStateOf<String?>(null) }
    var editing by editingState
    // The editor replaces the list entirely, and the saved id survives configuration changes.
    if (editing != null) {
        HostEditorScreen(container, host = editing?.takeIf { it.isNotEmpty() }, onDone = { editing = null })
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
    // requestFocus can throw if the requester is not attached yet; a failure just leaves focus
    // unset.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Hosts are sorted by display name ignoring case before grouping, so each group keeps that
    // order. Group names are trimmed, and the empty group is ranked as "~" so it sorts after
    // letter and digit names. The second comparator keeps a real "~" group separate from the empty
    // one. For example, groups "web", "", "db" come out as "db", "web", "".
    val filtered = remember(hosts, query) {
        val q = query.trim().lowercase()
        hosts.filter { h ->
            q.isEmpty() || listOf(h.label, h.hostname, h.username, h.group, *h.tags.toTypedArray())
                .any { it.lowercase().contains(q) }
        }.sortedBy { it.displayName.lowercase() }.groupBy { it.group.trim() }
            .toSortedMap(compareBy({ it.ifEmpty { "~" } }, { it }))
    }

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
                        pendingDelete = hosts.firstOrNull { it.id == selectedId }
                        // The key is consumed only when the selection matches an existing host.
                        pendingDelete != null
                    }
                    // Enter opens the selected host.
                    e.key == Key.Enter && listFocused && selectedId != null -> {
                        hosts.firstOrNull { it.id == selectedId }?.let { container.launcher.openHost(it) }
                        // Enter is consumed even if the selected id no longer matches any host.
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The column is capped at 900dp and centred by the Box's TopCenter alignment.
        LazyColumn(Modifier.widthIn(max = 900.dp).fillMaxSize()) {
            hostItems(
                filtered, container, editingState, menuState, scope, quickConnectState, quickConnectErrorState,
                hostsState, queryState, selectedIdState, focus, pendingDeleteState, this,
            )
        }
    }

    pendingDelete?.let { host ->
        ConfirmDialog(
            "Delete " + host.displayName + "?",
            "The host and its saved password are removed. Keys in the keychain are kept.",
            "Delete",
            {
                container.hosts.delete(host.id)
                // Clearing the selection keeps Enter and Delete from targeting a removed id.
                if (selectedId == host.id) {
                    selectedId = null
                }
            },
            { pendingDelete = null },
            true,
        )
    }
}
