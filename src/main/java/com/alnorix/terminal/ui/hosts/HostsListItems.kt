/*
 * Builds the parts of the hosts list: the header row, the quick-connect field, the search field,
 * the empty state, group headers and the lazy-list key. None of these composables keeps state of
 * its own. Each reads and writes MutableState objects owned by the caller, so the list screen
 * decides what the editing value, the menu flag, the quick-connect text and error flag, and the
 * search query lead to. The quick-connect field, its play button and the keyboard's Go action all
 * pass the same text and error states to submitQuickConnect. Any edit to the text clears the error
 * flag again.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.ui.components.AppIcon
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.components.SectionHeader
import com.alnorix.terminal.ui.theme.monoStyle
import kotlinx.coroutines.CoroutineScope

// Header item of the hosts list: app icon, title, open-local and new-host
// buttons, and the overflow menu.
@Composable
internal fun LazyItemScope.HostsHeader(
    container: AppContainer,
    editing: MutableState<String?>,
    menu: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // The bottom padding is 4dp instead of 16dp, so whatever follows the header sits close under
    // it.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description has accessibility services skip the icon, since the title beside it
        // names the app.
        Image(
            bitmap = AppIcon,
            contentDescription = null,
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)),
        )
        // weight(1f) gives the title all the width left over, so the buttons and the menu icon
        // stay at the right edge however long the title is.
        Text(
            "No Cap Terminal",
            modifier = Modifier.padding(start = 12.dp).weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        // Opens a local terminal straight through the launcher, without touching the editing or
        // menu state.
        OutlinedButton(onClick = { container.launcher.openLocal() }) {
            Text("Local")
        }
        // An empty editing value opens the form for a new host.
        Box(modifier = Modifier.padding(start = 8.dp)) {
            Button(onClick = { editing.value = "" }) {
                Text("New host")
            }
        }
        // Overflow menu
        Box {
            // The DropdownMenu below reads menu.value during composition, so setting it here
            // recomposes the header with the menu open.
            IconButton(onClick = { menu.value = true }) {
                Icon(Icons.Default.MoreVert, "More")
            }
            // The menu anchors to the enclosing Box, so it drops from the icon. Its open state
            // lives in the caller's MutableState, and tapping outside or pressing back sets it
            // false.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // Gets the same menu state and scope as this header.
                HostsDropdownItems(scope, container, menu)
            }
        }
    }
}

// Editing the quick-connect text clears any previous error.
private fun onQuickConnectChange(
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
    text: String,
) {
    quickConnect.value = text
    // The flag is cleared on every change, even one that leaves the text invalid, so the error
    // message goes away as soon as the user starts correcting the target.
    quickConnectError.value = false
}

/**
 * Trailing play button of the quick-connect field. It shares the field's two states, so its
 * enabled check always sees the text currently shown. For example, "  " gives isNotBlank() false
 * and the button is disabled, while "me@box" enables it.
 */
@Composable
private fun quickConnectSubmitButton(
    container: AppContainer,
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
) {
    // Disabled while the text is empty or whitespace-only, so the button cannot submit a blank
    // target.
    IconButton(
        onClick = { submitQuickConnect(container, quickConnect, quickConnectError) },
        enabled = quickConnect.value.isNotBlank(),
    ) { Icon(Icons.Outlined.PlayArrow, null) }
}

/**
 * Renders the quick-connect text field. A click on its play button and the IME Go action both call
 * submitQuickConnect with the same container and states, so a submit behaves the same whichever
 * way it starts.
 */
@Composable
internal fun quickConnectField(
    container: AppContainer,
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
) {
    // Both states are read during composition, so the field redraws when the text changes or when
    // a submit sets or clears the error flag.
    val text = quickConnect.value
    val isError = quickConnectError.value
    // When there is no error, supportingText is null and the field draws no line of help text
    // beneath it.
    OutlinedTextField(
        value = text,
        onValueChange = { onQuickConnectChange(quickConnect, quickConnectError, it) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        textStyle = monoStyle,
        label = { Text("Quick connect") },
        placeholder = { Text("user@host[:port]") },
        trailingIcon = { quickConnectSubmitButton(container, quickConnect, quickConnectError) },
        supportingText = if (isError) {
            { Text("Enter user@host, optionally :port") }
        } else null,
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
        // The IME Go action submits through the same path as the trailing play button.
        keyboardActions = KeyboardActions(onGo = { submitQuickConnect(container, quickConnect, quickConnectError) }),
    )
}

/**
 * Only stores the query. Every keystroke writes query.value, and the filtering is done by whatever
 * code reads that state.
 */
@Composable
internal fun searchField(query: MutableState<String>) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        placeholder = { Text("Search hosts") },
        singleLine = true,
    )
}

/**
 * Makes the same launcher call as the header's "Local" button, but with a longer label for the
 * empty state.
 */
@Composable
private fun openLocalButton(container: AppContainer) =
    OutlinedButton(onClick = { container.launcher.openLocal() }) { Text("Open local terminal") }

/**
 * Shown when there are no saved hosts. Its action still offers a local terminal.
 */
@Composable
internal fun emptyHostsState(container: AppContainer) =
    EmptyState(
        icon = Icons.Outlined.Dns,
        title = "No saved hosts",
        body = "Save the servers you connect to, with keys, jump hosts and port forwards. " +
            "Or open a terminal on this PC.",
        modifier = Modifier.padding(top = 24.dp),
        action = { openLocalButton(container) },
    )

/**
 * Hosts with an empty group name are shown under "Ungrouped".
 */
@Composable
internal fun groupHeader(group: String) =
    SectionHeader(group.ifEmpty { "Ungrouped" })

/**
 * Lazy-list key, so item state follows the host when the list is filtered or reordered. Compose
 * rejects duplicate keys, so ids must be unique among the shown hosts.
 */
internal fun hostKey(host: Host): Any = host.id
