package com.alnorix.terminal.ui.snippets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Snippet
import com.alnorix.terminal.ui.components.ConfirmDialog
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.theme.monoStyle

/** Saved commands; a tap runs one in a terminal. [renderEmbedded] leaves the title out, for the Vault's tabs. */
@Composable
fun SnippetsScreen(container: AppContainer, renderEmbedded: Boolean = false) {
    val snippets by container.snippets.snippets.collectAsState()
    // A new snippet is edited as a blank one; saving appends it because its id is unknown.
    val editing = remember { mutableStateOf<Snippet?>(null) }
    val deleting = remember { mutableStateOf<Snippet?>(null) }

    Column(Modifier.fillMaxSize()) {
        if (!renderEmbedded) {
            Text(
                "Snippets",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
            )
        }
        Button(
            onClick = { editing.value = Snippet(name = "", command = "") },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Icon(Icons.Default.Add, null)
            Text("New snippet")
        }
        if (snippets.isEmpty()) {
            EmptyState(
                icon = Icons.Default.Code,
                title = "No snippets yet",
                body = "Save the commands you type often. Placeholders like {{host}} or {{port:22}} are asked for when a snippet runs.",
            )
        } else {
            LazyColumn(Modifier.fillMaxSize()) { snippetItems(snippets, container, editing, deleting) }
        }
    }

    editing.value?.let { snippet ->
        SnippetDialog(
            snippet = snippet,
            isNew = snippets.none { it.id == snippet.id },
            // The list is keyed by name, so another snippet's name is refused.
            takenNames = snippets.filter { it.id != snippet.id }.map { it.name }.toSet(),
            onSave = container.snippets::save,
            onDismiss = { editing.value = null },
        )
    }

    deleting.value?.let { snippet ->
        ConfirmDialog(
            title = "Delete ${snippet.name}?",
            message = "The snippet is removed.",
            confirmLabel = "Delete",
            onConfirm = { container.snippets.delete(snippet.id) },
            onDismiss = { deleting.value = null },
            destructive = true,
        )
    }
}

@Composable
private fun SnippetDialog(
    snippet: Snippet,
    isNew: Boolean,
    takenNames: Set<String>,
    onSave: (Snippet) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf(snippet.name) }
    var command by remember { mutableStateOf(snippet.command) }
    var runImmediately by remember { mutableStateOf(snippet.runImmediately) }
    val taken = name.trim() in takenNames
    val ok = name.isNotBlank() && command.isNotBlank() && !taken
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isNew) "New snippet" else "Edit snippet") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    name, { name = it },
                    label = { Text("Name") },
                    isError = taken,
                    supportingText = if (taken) { { Text("Another snippet has this name") } } else null,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    command, { command = it },
                    label = { Text("Command") },
                    supportingText = { Text("{{name}} or {{name:default}} is asked for when it runs") },
                    textStyle = monoStyle,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(runImmediately, { runImmediately = it })
                    Text("Run immediately (press Enter after it)")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(snippet.copy(name = name.trim(), command = command, runImmediately = runImmediately)); onDismiss() },
                enabled = ok,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
