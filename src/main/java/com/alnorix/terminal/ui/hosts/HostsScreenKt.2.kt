package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.components.SectionHeader
import com.alnorix.terminal.ui.theme.monoStyle

/**
 * The IME Go action submits through the same path as the trailing play button.
 */
private fun onQuickConnectDone(
    container: AppContainer,
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
    scope: KeyboardActionScope,
) = submitQuickConnect(container, quickConnect, quickConnectError)

// Editing the quick-connect text clears any previous error.
private fun onQuickConnectChange(
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
    text: String,
) {
    quickConnect.value = text
    quickConnectError.value = false
}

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

@Composable
private fun quickConnectField(
    container: AppContainer,
    quickConnect: MutableState<String>,
    quickConnectError: MutableState<Boolean>,
    scope: LazyItemScope,
) {
    // Both states are read during composition, so the field redraws when the text changes or when
    // a submit sets or clears the error flag.
    val text = quickConnect.value
    val isError = quickConnectError.value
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
        keyboardActions = KeyboardActions(onGo = { onQuickConnectDone(container, quickConnect, quickConnectError, this) }),
    )
}

private fun onSearchChange(query: MutableState<String>, text: String) {
    query.value = text
}

@Composable
private fun searchField(query: MutableState<String>, scope: LazyItemScope) {
    OutlinedTextField(
        value = query.value,
        onValueChange = { onSearchChange(query, it) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        placeholder = { Text("Search hosts") },
        singleLine = true,
    )
}

@Composable
private fun openLocalButton(container: AppContainer) =
    OutlinedButton(onClick = { container.launcher.openLocal() }) { Text("Open local terminal") }

/**
 * Shown when there are no saved hosts. Its action still offers a local terminal.
 */
@Composable
private fun emptyHostsState(container: AppContainer, scope: LazyItemScope) =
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
private fun groupHeader(group: String, scope: LazyItemScope) =
    SectionHeader(group.ifEmpty { "Ungrouped" })

/**
 * Lazy-list key, so item state follows the host when the list is filtered or reordered. Compose
 * rejects duplicate keys, so ids must be unique among the shown hosts.
 */
private fun hostKey(host: Host): Any = host.id
