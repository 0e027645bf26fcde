/*
 * Draws the overflow button and dropdown for one snippet row. The button sets the shared menu
 * flag, and the dropdown shows while that flag is true. Each action clears the flag before acting.
 * Run goes straight to the launcher. Edit and Delete only store the snippet in the caller's
 * editing or deleting state.
 */
package com.alnorix.terminal.ui.snippets

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Snippet

/**
 * The menu flag is passed in rather than created here, so the row decides how long the open state
 * lives.
 */
@Composable
internal fun SnippetMenuContent(
    menu: MutableState<Boolean>,
    container: AppContainer,
    snippet: Snippet,
    editing: MutableState<Snippet?>,
    deleting: MutableState<Snippet?>,
) {
    // The Box anchors the dropdown so it opens beside the button.
    Box {
        // Opening only sets the flag; the dropdown expands on the next recomposition when
        // menu.value is read.
        IconButton(onClick = remember { { menu.value = true } }) { Icon(Icons.Default.MoreVert, null) }
        // Tapping outside the menu or pressing back triggers the dismiss request, which resets the
        // flag.
        DropdownMenu(
            expanded = menu.value,
            onDismissRequest = remember { { menu.value = false } },
        ) {
            // Clearing the flag first closes the dropdown whatever the action then does.
            DropdownMenuItem(
                text = { Text("Run") },
                onClick = {
                    menu.value = false
                    container.launcher.runSnippet(snippet)
                },
            )
            // Editing changes no data here; it only records which snippet the owner of editing
            // should act on.
            DropdownMenuItem(
                text = { Text("Edit") },
                onClick = {
                    menu.value = false
                    editing.value = snippet
                },
            )
            // Deleting likewise removes nothing here; it only hands the snippet to whoever
            // observes deleting.
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = {
                    menu.value = false
                    deleting.value = snippet
                },
            )
        }
    }
}
