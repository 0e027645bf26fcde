package com.alnorix.terminal.ui.snippets

import com.alnorix.terminal.data.Snippet

// Maps a lazy list index to the key of the snippet at that index.
internal fun SnippetItemKey(key: (Snippet) -> Any, items: List<Snippet>): (Int) -> Any =
    { index -> key(items[index]) }
