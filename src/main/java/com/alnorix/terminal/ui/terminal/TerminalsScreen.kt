package com.alnorix.terminal.ui.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.terminal.SessionManager
import com.alnorix.terminal.terminal.TabStatus
import com.alnorix.terminal.terminal.TerminalTab
import com.alnorix.terminal.terminal.TerminalThemes
import com.alnorix.terminal.terminal.sessions
import com.alnorix.terminal.ui.components.ConfirmDialog
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.components.LocalSnackbar
import com.alnorix.terminal.ui.components.TextFieldDialog
import com.alnorix.terminal.ui.components.chooseFileToSave
import com.alnorix.terminal.ui.snippets.rememberSnippetRunner
import com.alnorix.terminal.ui.theme.monoStyle
import java.io.File

/**
 * The Terminals section: the tab strip, the open terminals, the active session's last log line,
 * and the context menu and dialogs the terminals raise. [deck] draws the terminals themselves
 * (the session manager's Swing deck, which Compose UI tests cannot host).
 */
@Composable
fun TerminalsScreen(
    container: AppContainer,
    deck: @Composable () -> Unit = { TerminalDeck(container.sessions) },
) {
    val sessions = container.sessions
    val tabs by sessions.tabs.collectAsState()
    val activeId by sessions.activeTabId.collectAsState()
    val settings by container.settings.settings.collectAsState()
    val active = tabs.firstOrNull { it.id == activeId }
    // Read before the active tab's theme, so a theme change in Settings recolours the chrome.
    val fallback = TerminalThemes.byName(settings.terminalTheme)
    val theme = active?.widget?.provider?.theme ?: fallback
    val chrome = TerminalChrome(Color(theme.background), Color(theme.foreground), MaterialTheme.colorScheme.primary)

    var dialog by remember { mutableStateOf<TerminalDialog?>(null) }
    val actions = remember(container) {
        TerminalActions(container, sessions, { dialog = it }) { tab ->
            chooseFileToSave("Save output", "${tab.title}.txt")?.let { saveOutput(container, tab, it) }
        }
    }

    // Vault > Run and the Snippets dialog leave the snippet here; it is taken once.
    val runSnippet = rememberSnippetRunner(sessions::sendToActive)
    val pending by sessions.pendingSnippet.collectAsState()
    LaunchedEffect(pending) {
        if (pending != null) sessions.consumePendingSnippet()?.let(runSnippet)
    }

    Column(Modifier.fillMaxSize()) {
        TabStrip(tabs, activeId, chrome, sessions) { dialog = it }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                active == null -> EmptyState(
                    Icons.Filled.Terminal,
                    "No open terminals",
                    "Open a local shell, or connect to a saved host.",
                    Modifier.align(Alignment.Center),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { sessions.openLocal(null) }) { Text("Local shell") }
                        OutlinedButton(onClick = sessions::showHosts) { Text("Hosts") }
                    }
                }
                // A tunnel has no terminal card; it shows what it is forwarding.
                active.widget == null -> TunnelLog(active, chrome)
                else -> {
                    deck()
                    // The deck covers the window's snackbar; show its messages in a popup above.
                    val snackbar = LocalSnackbar.current
                    if (snackbar.currentSnackbarData != null) {
                        Popup(Alignment.BottomCenter) { SnackbarHost(snackbar, Modifier.padding(16.dp)) }
                    }
                }
            }
            ContextMenu(sessions, tabs, actions)
        }
        active?.let { tab ->
            val log by tab.connector.log.collectAsState()
            Text(
                log.lastOrNull().orEmpty(),
                Modifier.fillMaxWidth().background(chrome.chrome).padding(horizontal = 12.dp, vertical = 4.dp),
                color = chrome.foreground.copy(alpha = 0.7f),
                style = monoStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    // Keys go back to the terminal once a dialog closes.
    val close = { dialog = null; sessions.focusActive() }
    when (val open = dialog) {
        TerminalDialog.QuickConnect -> TextFieldDialog(
            title = "Quick connect",
            label = "user@host[:port]",
            initialValue = "",
            onConfirm = sessions::openQuickConnect,
            onDismiss = close,
            confirmLabel = "Connect",
        )
        TerminalDialog.Snippets -> SnippetsDialog(container, close)
        is TerminalDialog.Forwards -> AlertDialog(
            onDismissRequest = close,
            title = { Text("Port forwards") },
            text = {
                val forwards = open.tab.sshBackend?.activeForwards.orEmpty()
                if (forwards.isEmpty()) Text("No port forwards are running in ${open.tab.title}.")
                Column { forwards.forEach { Text(it, style = monoStyle) } }
            },
            confirmButton = { TextButton(onClick = close) { Text("Close") } },
        )
        null -> {}
    }

    val closing by sessions.closeRequest.collectAsState()
    closing?.let { id ->
        ConfirmDialog(
            title = "Close tab?",
            message = "${tabs.firstOrNull { it.id == id }?.title} is still running. Closing the tab ends it.",
            confirmLabel = "Close",
            onConfirm = { sessions.close(id) },
            onDismiss = { sessions.dismissCloseRequest(); sessions.focusActive() },
            destructive = true,
        )
    }
}

/** The session manager's deck of terminal widgets, focused when it is shown. */
@Composable
private fun TerminalDeck(sessions: SessionManager) {
    SwingPanel(factory = { sessions.deck }, modifier = Modifier.fillMaxSize())
    LaunchedEffect(sessions) { sessions.focusActive() }
}

@Composable
private fun TabStrip(
    tabs: List<TerminalTab>,
    activeId: String?,
    chrome: TerminalChrome,
    sessions: SessionManager,
    showDialog: (TerminalDialog) -> Unit,
) {
    Row(Modifier.fillMaxWidth().background(chrome.chrome), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f, fill = false).horizontalScroll(rememberScrollState())) {
            tabs.forEach { tab ->
                val selected = tab.id == activeId
                val status by tab.status.collectAsState()
                Row(
                    Modifier.background(if (selected) chrome.background else chrome.chrome)
                        .clickable { sessions.select(tab.id) }
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        when (status) {
                            TabStatus.STARTING -> Icons.Filled.HourglassTop
                            TabStatus.RUNNING -> Icons.Filled.Circle
                            TabStatus.ENDED -> Icons.Filled.StopCircle
                            TabStatus.FAILED -> Icons.Filled.Error
                        },
                        contentDescription = status.name.lowercase(),
                        modifier = Modifier.size(12.dp),
                        tint = when (status) {
                            TabStatus.RUNNING -> chrome.accent
                            TabStatus.FAILED -> MaterialTheme.colorScheme.error
                            else -> chrome.foreground.copy(alpha = 0.5f)
                        },
                    )
                    Text(
                        tab.title,
                        Modifier.padding(start = 8.dp),
                        color = chrome.foreground.copy(alpha = if (selected) 1f else 0.7f),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                    )
                    // Output arrived while the tab was out of view.
                    if (tab.activity && !selected) {
                        Icon(
                            Icons.Filled.FiberManualRecord, "New output",
                            Modifier.padding(start = 6.dp).size(8.dp), tint = chrome.accent,
                        )
                    }
                    IconButton(onClick = { sessions.requestClose(tab.id) }, Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Close, "Close ${tab.title}", Modifier.size(16.dp), tint = chrome.foreground)
                    }
                }
            }
        }
        var open by remember { mutableStateOf(false) }
        Box {
            IconButton(onClick = { open = true }) { Icon(Icons.Filled.Add, "New tab", tint = chrome.foreground) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                sessions.availableShells.forEach { shell ->
                    DropdownMenuItem(
                        text = { Text(shell.label) },
                        onClick = { open = false; sessions.openLocal(shell) },
                        leadingIcon = { Icon(Icons.Filled.Terminal, null) },
                    )
                }
                HorizontalDivider()
                DropdownMenuItem(
                    text = { Text("Quick connect…") },
                    onClick = { open = false; showDialog(TerminalDialog.QuickConnect) },
                    leadingIcon = { Icon(Icons.Filled.Bolt, null) },
                )
                DropdownMenuItem(
                    text = { Text("Snippets…") },
                    onClick = { open = false; showDialog(TerminalDialog.Snippets) },
                    leadingIcon = { Icon(Icons.Filled.Code, null) },
                )
            }
        }
    }
}

/** A tunnel tab's session log: its connection and the forwards it started. */
@Composable
private fun TunnelLog(tab: TerminalTab, chrome: TerminalChrome) {
    val log by tab.connector.log.collectAsState()
    Column(Modifier.fillMaxSize().background(chrome.background).verticalScroll(rememberScrollState()).padding(16.dp)) {
        log.forEach { Text(it, color = chrome.foreground, style = monoStyle) }
    }
}

/** The context menu a terminal asked for, at the point it was asked for (deck coordinates). */
@Composable
private fun ContextMenu(sessions: SessionManager, tabs: List<TerminalTab>, actions: TerminalActions) {
    val request = sessions.contextMenu.collectAsState().value ?: return
    val tab = tabs.firstOrNull { it.id == request.tabId } ?: return
    Box(Modifier.offset(request.x.dp, request.y.dp)) {
        DropdownMenu(expanded = true, onDismissRequest = sessions::dismissContextMenu) {
            actions.forTab(tab, full = true).forEachIndexed { index, entry ->
                if (entry.separatorBefore && index > 0) HorizontalDivider()
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = { sessions.dismissContextMenu(); entry.onClick() },
                    leadingIcon = { Icon(entry.icon, null) },
                    trailingIcon = entry.shortcut?.let { { Text(it, style = MaterialTheme.typography.labelSmall) } },
                    enabled = entry.enabled,
                )
            }
        }
    }
}

/** Saved snippets; the chosen one goes to the active tab like Vault > Run. */
@Composable
private fun SnippetsDialog(container: AppContainer, onDismiss: () -> Unit) {
    val snippets by container.snippets.snippets.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Snippets") },
        text = {
            if (snippets.isEmpty()) Text("No snippets yet. Add them in Vault > Snippets.")
            Column(Modifier.verticalScroll(rememberScrollState())) {
                snippets.forEach { snippet ->
                    ListItem(
                        headlineContent = { Text(snippet.name) },
                        supportingContent = { Text(snippet.command, style = monoStyle, maxLines = 1) },
                        modifier = Modifier.clickable { onDismiss(); container.sessions.runSnippet(snippet) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Writes the tab's scrollback and screen to [file], with a message either way. */
internal fun saveOutput(container: AppContainer, tab: TerminalTab, file: File) {
    val widget = tab.widget ?: return
    runCatching { file.writeText(widget.panel.allText()) }
        .onSuccess { container.showMessage("Output saved to ${file.name}") }
        .onFailure { container.showMessage("Cannot save output: ${it.message}") }
}
