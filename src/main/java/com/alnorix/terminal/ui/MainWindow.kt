/*
 * Builds the app's main window: a navigation rail that switches sections, the active section's
 * content, a snackbar host, and overlays for the SFTP editor and credential prompts. The current
 * section, terminal tab count, SFTP host id and Vault tab are read from the container's flows with
 * collectAsState, so any value pushed there recomposes the window. Rail clicks go back through the
 * navigator or container.navigate rather than changing local state. MainWindow owns the shared
 * state (snackbar state, saveable holder, SFTP view model) and passes it down to SectionContent,
 * which only dispatches on the section.
 */
package com.alnorix.terminal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.Section
import com.alnorix.terminal.ui.components.LocalSnackbar
import com.alnorix.terminal.ui.components.PromptHost
import com.alnorix.terminal.ui.hosts.HostsScreen
import com.alnorix.terminal.ui.settings.SettingsScreen
import com.alnorix.terminal.ui.sftp.SftpEditorWindow
import com.alnorix.terminal.ui.sftp.SftpHostsScreen
import com.alnorix.terminal.ui.sftp.SftpScreen
import com.alnorix.terminal.ui.sftp.SftpViewModel
import com.alnorix.terminal.ui.sftp.rememberSftpViewModel
import com.alnorix.terminal.ui.terminal.TerminalsScreen
import com.alnorix.terminal.ui.vault.VaultScreen

/**
 * Gives each section its rail icon; the when is an expression over the enum, so a new Section
 * entry without an icon here fails to compile.
 */
private val Section.icon: ImageVector
    get() = when (this) {
        Section.HOSTS -> Icons.Outlined.Dns
        Section.TERMINALS -> Icons.Filled.Terminal
        Section.SFTP -> Icons.Filled.FolderOpen
        Section.VAULT -> Icons.Filled.Key
        Section.SETTINGS -> Icons.Filled.Settings
    }

@Composable
fun MainWindow(container: AppContainer) {
    // Remembered once and handed to every screen through LocalSnackbar below, so all sections post
    // into this single host.
    val snackbar = remember { SnackbarHostState() }
    // One SaveableStateHolder hoisted at the main-window level so saved state
    // is retained across section switches.
    val holder = rememberSaveableStateHolder()
    // The rail's selection follows this flow, so a section change made anywhere through the
    // navigator is reflected here.
    val section by container.navigator.section.collectAsState()
    // Drives the Terminals badge only; the count itself is kept by the launcher.
    val tabCount by container.launcher.tabCount.collectAsState()

    // Keyed on container, so the collector restarts only if a different container is passed;
    // showSnackbar suspends until the current message is dismissed, so queued messages appear one
    // after another.
    LaunchedEffect(container) {
        container.messages.collect { snackbar.showSnackbar(it) }
    }

    // Null means no SFTP host is open; SectionContent sets it from the host chooser's onOpen and
    // clears it from the file page's onBack.
    val sftpHostId by container.navigator.sftpHostId.collectAsState()
    // The SFTP session lives at the MainWindow level — not inside the SFTP section —
    // so it stays alive while the user browses other sections; the editor window below
    // keeps it reachable from the main window. A VM is rebuilt per host.
    val sftp = sftpHostId?.let { id -> key(id) { rememberSftpViewModel(container, id) } }

    CompositionLocalProvider(LocalSnackbar provides snackbar) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Row(Modifier.fillMaxSize()) {
                NavigationRail(
                    header = {
                        Icon(
                            Icons.Filled.Terminal,
                            contentDescription = null,
                            modifier = Modifier.padding(vertical = 12.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    },
                ) {
                    // Items appear in Section.entries order; the weighted Spacer placed just
                    // before SETTINGS pushes that item to the bottom of the rail.
                    Section.entries.forEach { item ->
                        if (item == Section.SETTINGS) Spacer(Modifier.weight(1f))
                        NavigationRailItem(
                            selected = item == section,
                            onClick = {
                                // Entering the Vault from another section opens its first tab.
                                if (item == Section.VAULT && section != Section.VAULT) {
                                    // Clicking Vault while already in Vault takes the else branch
                                    // instead, so it does not reopen tab 0.
                                    container.navigator.openVault(0)
                                } else {
                                    container.navigate(item)
                                }
                            },
                            // Badge the live session count on the Terminals item.
                            icon = {
                                if (item == Section.TERMINALS && tabCount > 0) {
                                    // Example: with 3 open tabs the badge reads "3"; at 0 the
                                    // plain icon below is drawn with no badge.
                                    BadgedBox(badge = { Badge { Text("$tabCount") } }) {
                                        Icon(item.icon, contentDescription = null)
                                    }
                                } else {
                                    Icon(item.icon, contentDescription = null)
                                }
                            },
                            label = { Text(item.label) },
                        )
                    }
                }
                VerticalDivider()
                // weight(1f) gives the content area all width left beside the rail; SnackbarHost
                // comes after SectionContent in this Box, so it draws on top of the section.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    SectionContent(container, section, sftp, holder)
                    SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
                }
            }
        }
        // Composed outside the Surface, so it is present whenever a host is open, whatever section
        // is selected.
        sftp?.let { SftpEditorWindow(it) }
        // Sits here, overlaying the whole main window, so credential prompts
        // can be answered from any section, not just the one that triggered them.
        PromptHost(container.prompts)
    }
}

/**
 * Dispatches on section only; HOSTS is the one screen wrapped in the shared holder, so the other
 * screens get no saved-state slot from it.
 */
@Composable
private fun SectionContent(container: AppContainer, section: Section, sftp: SftpViewModel?, holder: SaveableStateHolder) {
    val nav = container.navigator
    when (section) {
        // Saved state survives switching sections and back.
        Section.HOSTS -> holder.SaveableStateProvider("hosts") { HostsScreen(container) }
        Section.TERMINALS -> TerminalsScreen(container)
        // The session is hoisted (see MainWindow); this level just picks host chooser
        // vs file page, and the file page's Close returns to the host chooser.
        Section.SFTP -> {
            // This is the view model MainWindow keys by host id, so opening a different host hands
            // this branch a fresh instance.
            if (sftp == null) {
                // openSftp sets the host id that MainWindow watches; the file page appears on the
                // recomposition that follows.
                SftpHostsScreen(container, onOpen = { nav.openSftp(it.id) })
            } else {
                // openSftp(null) clears the host id, which makes MainWindow's sftp null and brings
                // this branch back to the host chooser.
                SftpScreen(sftp, onBack = { nav.openSftp(null) })
            }
        }
        Section.VAULT -> {
            // Collected only while Vault is the current section, so changes to the tab recompose
            // just this branch.
            val tab by nav.vaultTab.collectAsState()
            VaultScreen(container, tab)
        }
        Section.SETTINGS -> SettingsScreen(container)
    }
}
