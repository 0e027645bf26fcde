/*
 * Keeps snippets in a JsonListStore backed by snippets.json in dir, and routes every edit through
 * store.update.
 */
package com.alnorix.terminal.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class SnippetRepository(
    dir: File,
    scope: CoroutineScope,
) {
    private val store = JsonListStore(
        File(dir, "snippets.json"),
        Snippet.serializer(),
        scope,
    )

    val snippets: StateFlow<List<Snippet>> = store.items

    fun flush() = store.flush()

    /**
     * An existing id is replaced in place, so list order is kept; otherwise the snippet is
     * appended.
     */
    fun save(snippet: Snippet) = store.update { items ->
        if (items.any { it.id == snippet.id }) {
            items.map { if (it.id == snippet.id) snippet else it }
        } else {
            items + snippet
        }
    }

    /** Bulk insert/replace by id. */
    fun saveAll(items: List<Snippet>) = store.update { current ->
        val incoming = items.associateBy { it.id }
        // Known ids keep their position and take the last incoming version; unknown ids append in
        // input order, including repeats.
        current.map { incoming[it.id] ?: it } +
            items.filter { new -> current.none { it.id == new.id } }
    }

    fun delete(id: String) = store.update { items ->
        items.filter { it.id != id }
    }
}
