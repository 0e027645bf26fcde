/*
 * Adds one list row per snippet to a lazy list, keyed by snippet name, with every row sharing the
 * null content type. Tapping a row runs the snippet through the container's launcher. The trailing
 * menu can also run it, or pass it to the caller through the shared editing and deleting states.
 */
package com.alnorix.terminal.ui.snippets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Snippet

/**
 * The caller owns editing and deleting; rows only write the chosen snippet into them.
 */
fun LazyListScope.snippetItems(items: List<Snippet>, container: AppContainer, editing: MutableState<Snippet?>, deleting: MutableState<Snippet?>) {
    // Keys are snippet names, so two snippets with the same name give duplicate keys, which lazy
    // lists reject by throwing.
    items(
        count = items.size,
        key = SnippetItemKey(Snippet::name, items),
        contentType = SnippetItemContentType(DefaultContentType, items),
    ) { index ->
        val snippet = items[index]
        // Each row remembers its own menu flag, so one row's dropdown never opens another's.
        val menu = remember { mutableStateOf(false) }
        // The click lambda is rebuilt only when the container or snippet changes.
        ListItem(
            headlineContent = { Text(snippet.name) },
            modifier = Modifier.clickable(
                onClick = remember(container, snippet) { { container.launcher.runSnippet(snippet) } }
            ),
            supportingContent = { Text(snippet.command, fontFamily = FontFamily.Monospace) },
            leadingContent = { Icon(Icons.Default.PlayArrow, null) },
            trailingContent = { SnippetMenuContent(menu, container, snippet, editing, deleting) },
        )
    }
}
