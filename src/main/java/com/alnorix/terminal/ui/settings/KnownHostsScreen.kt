/*
 * Lists the trusted host keys from the container's knownHosts store and lets the user remove any
 * of them. The screen collects the store's flow as state, so a call to remove changes the list
 * only through the flow; nothing is removed locally here. Each row is identified by its host and
 * key type, and the delete button passes that same pair to remove.
 */
package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.theme.monoStyle
import java.text.DateFormat
import java.util.Date

/**
 * Host keys trusted so far. Removing one makes the next connection to that host ask again.
 * [renderEmbedded] leaves the title out, for the Vault's tabs.
 */
@Composable
fun KnownHostsScreen(container: AppContainer, renderEmbedded: Boolean = false) {
    val knownHosts by container.knownHosts.knownHosts.collectAsState()

    Column(Modifier.fillMaxSize()) {
        if (!renderEmbedded) {
            Text(
                "Known hosts",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
            )
        }
        // When the collected list is empty, the screen shows a placeholder instead of the list.
        if (knownHosts.isEmpty()) {
            EmptyState(
                icon = Icons.Default.VerifiedUser,
                title = "No known hosts yet",
                body = "The host keys you trust when connecting are kept here.",
            )
        } else {
            // The item key joins the host and the key type with a space, for example "server
            // ssh-ed25519".
            LazyColumn(Modifier.fillMaxSize()) {
                // A host has at most one entry per key type.
                items(knownHosts, key = { "${it.host} ${it.keyType}" }) { entry ->
                    ListItem(
                        headlineContent = { Text(entry.host) },
                        supportingContent = {
                            Column {
                                // The key type comes first and then the fingerprint. The line is
                                // cut with an ellipsis when it is too long.
                                Text("${entry.keyType}  ${entry.fingerprint}", style = monoStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // addedAt is read as epoch milliseconds by Date. It is shown as a
                                // short date and time in the default locale.
                                Text(
                                    "Added " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(entry.addedAt)),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        trailingContent = {
                            IconButton(onClick = { container.knownHosts.remove(entry.host, entry.keyType) }) {
                                Icon(Icons.Default.Delete, contentDescription = "Remove")
                            }
                        },
                    )
                }
            }
        }
    }
}
