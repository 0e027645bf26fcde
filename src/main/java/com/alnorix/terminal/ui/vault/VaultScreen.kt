/*
 * Shows a Vault area made of a top app bar, a scrollable row of four tabs and, below them, the
 * screen for the selected tab. The selected index is kept in saveable state and is written only by
 * a tab's click handler. The click handler and the when block both read that index, so the
 * VAULT_TAB_* values must match the titles' positions in the list.
 */
package com.alnorix.terminal.ui.vault

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.ui.keys.KeychainScreen
import com.alnorix.terminal.ui.settings.KnownHostsScreen
import com.alnorix.terminal.ui.snippets.SnippetsScreen

/** Vault: one tabbed area for SSH keys, identities, snippets, known hosts. */
const val VAULT_TAB_KEYS = 0
const val VAULT_TAB_IDENTITIES = 1
const val VAULT_TAB_SNIPPETS = 2
const val VAULT_TAB_KNOWN_HOSTS = 3

/** Tabbed Vault screen; [initialTab] is the tab shown first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaultScreen(container: AppContainer, initialTab: Int = VAULT_TAB_KEYS) {
    // Keying on initialTab keeps the selection across configuration changes but resets it when a
    // caller passes a different initialTab.
    var tab by rememberSaveable(initialTab) { mutableIntStateOf(initialTab) }
    // Each title's position is its tab index, so "Snippets" at position 2 pairs with
    // VAULT_TAB_SNIPPETS.
    val tabs = listOf(
        "Keys",
        "Identities",
        "Snippets",
        "Known hosts",
    )

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("Vault") })
        PrimaryScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = tab == index,
                    onClick = { tab = index },
                    text = { Text(title) },
                    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Every index other than 0, 1 or 2 takes the else branch, so index 3 shows known hosts.
        when (tab) {
            VAULT_TAB_KEYS -> KeychainScreen(container, renderEmbedded = true)
            VAULT_TAB_IDENTITIES -> IdentitiesScreen(container)
            VAULT_TAB_SNIPPETS -> SnippetsScreen(container, renderEmbedded = true)
            else -> KnownHostsScreen(container, renderEmbedded = true)
        }
    }
}
