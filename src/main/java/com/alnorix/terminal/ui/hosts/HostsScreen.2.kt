package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.R
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.ssh.QuickConnect

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * combinedClickable and this ListItem API need these opt-ins.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun HostRow(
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
    // Each row keeps its own menu-open flag, kept across recompositions by remember.
    var menu by remember { mutableStateOf(false) }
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
                        // The selected row is filled; other rows stay transparent and show the
                        // background behind the list.
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        Color.Transparent
                    },
            ),
        leadingContent = { Icon(Icons.Main.Terminal, contentDescription = null) },
        headlineContent = {
            Text(
                host.label.ifEmpty { host.hostname },
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Text(
                "${host.username}@${host.hostname}:${host.port}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = {
            Row {
                IconButton(onClick = onConnect) { Icon(Icons.Main.Terminal, contentDescription = stringResource(R.string.hosts_action_ssh)) }
                IconButton(onClick = onSftp) { Icon(Icons.Main.Files, contentDescription = stringResource(R.string.hosts_action_sftp)) }
                IconButton(onClick = onTunnel) { Icon(Icons.Main.Http, contentDescription = stringResource(R.string.hosts_action_tunnel)) }
                IconButton(onClick = { menu = true }) { Icon(Icons.Req.MoreVert, contentDescription = stringResource(R.string.action_more)) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Every menu action closes the menu before running its callback, so the menu
                    // is not left open during the action.
                    DropdownMenuItem(text = { Text(stringResource(R.string.action_edit)) }, onClick = { menu = false; onEdit() })
                    DropdownMenuItem(text = { Text(stringResource(R.string.action_duplicate)) }, onClick = { menu = false; onDuplicate() })
                    DropdownMenuItem(text = { Text(stringResource(R.string.action_delete)) }, onClick = { menu = false; onDelete() })
                }
            }
        },
    )
}

/**
 * These helpers only read or write the given state; a write recomposes whatever reads that state.
 */
private fun getEditing(editing: MutableState<String?>): String? = editing.value


private fun setEditing(editing: MutableState<String?>, value: String?) { editing.value = value }


private fun getHosts(hosts: State<List<Host>>): List<Host> = hosts.value


private fun getQuery(query: MutableState<String>): String = query.value


private fun setQuery(query: MutableState<String>, value: String) { query.value = value }


private fun getQuickConnect(quickConnect: MutableState<String>): String = quickConnect.value


private fun setQuickConnect(quickConnect: MutableState<String>, value: String) { quickConnect.value = value }


private fun getQuickConnectError(quickConnectError: MutableState<Boolean>): Boolean = quickConnectError.value


private fun setQuickConnectError(quickConnectError: MutableState<Boolean>, value: Boolean) { quickConnectError.value = value }


private fun getPendingDelete(pendingDelete: MutableState<Host?>): Host? = pendingDelete.value


private fun setPendingDelete(pendingDelete: MutableState<Host?>, value: Host?) { pendingDelete.value = value }


private fun getSelectedId(selectedId: MutableState<String?>): String? = selectedId.value


private fun setSelectedId(selectedId: MutableState<String?>, value: String?) { selectedId.value = value }


private fun getMenu(menu: MutableState<Boolean>): Boolean = menu.value


private fun setMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }


private fun getListFocused(listFocused: MutableState<Boolean>): Boolean = listFocused.value


private fun setListFocused(listFocused: MutableState<Boolean>, value: Boolean) { listFocused.value = value }


/** Validate + use the quick-connect string; flags an error if it doesn't parse. */
private fun submitQuickConnect(
    container: AppContainer,
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
) {
    // Trimming here means surrounding spaces never fail validation, and the trimmed text is what
    // gets opened.
    val spec = getQuickConnect(quickConnect).trim()
    val valid = QuickConnect.parse(spec) != null
    // This runs before the branch, so a valid submit also clears an earlier error flag.
    setQuickConnectError(quickConnectError, !valid)
    if (valid) {
        // The field is cleared only on success; an unparseable entry stays in place with the error
        // shown so it can be corrected.
        setQuickConnect(quickConnect, "")
        container.launcher.openQuickConnect(spec)
    }
}


/**
 * Import an ssh config file into the host list, matching its IdentityFiles against
 * the vault keys by fingerprint.
 */
private fun importConfig(scope: kotlinx.coroutines.CoroutineScope, container: AppContainer, file: File) {
    scope.launch {
        // Heavy part (file read + IdentityFile parse) off the main thread.
        val parsed = withContext(Dispatchers.IO) { readSshConfig(file, container) }
            .getOrElse { failure ->
                container.showMessage(failure.message ?: "Import failed")
                // On a read or parse failure this ends the coroutine, so nothing is saved and only
                // the failure message is shown.
                return@launch
            }

        // Key writes and host building, also off the main thread.
        val byFingerprint = container.keys.keys.value.associateBy { it.fingerprint }.toMutableMap()
        // buildHosts fills this map and launcherSkipped; both start empty for each import.
        val hostKeyId = mutableMapOf<String, String?>()
        // Collects names of passphrase-protected IdentityFiles that were left out, for the closing
        // message.
        val launcherSkipped = mutableListOf<String>()
        val builtHosts =
            withContext(Dispatchers.IO) {
                com.alnorix.terminal.data.buildHosts(parsed, hostKeyId, byFingerprint, container, launcherSkipped)
            }

        // Runs after the IO block returns, back on the scope's dispatcher, so hosts are saved only
        // once every host is built.
        container.hosts.saveAll(builtHosts)
        // With 3 skipped entries this yields " (3 entries skipped)"; with none it adds nothing.
        val skipped = if (parsed.skipped.isEmpty()) "" else " (${parsed.skipped.size} entries skipped)"
        // IdentityFiles encrypted with a passphrase aren't imported (we don't guess their
        // secret) — tell the user which to add by hand so those hosts can actually connect.
        val needsAttention =
            if (launcherSkipped.isEmpty()) "" else ". Add these passphrase-protected keys in Vault: " + launcherSkipped.distinct().joinToString()
        // Example: "Imported 5 hosts (2 entries skipped). Add these passphrase-protected keys in
        // Vault: id_a, id_b". distinct() lists each key once even if it was recorded more than
        // once.
        container.showMessage("Imported ${parsed.hosts.size} hosts$skipped$needsAttention")
    }
}
