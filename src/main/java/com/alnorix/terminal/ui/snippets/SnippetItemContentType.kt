package com.alnorix.terminal.ui.snippets

import com.alnorix.terminal.data.Snippet

// Maps a lazy list index to the content type of the snippet at that index.
internal fun SnippetItemContentType(contentType: (Snippet) -> Any?, items: List<Snippet>): (Int) -> Any? =
    { index -> contentType(items[index]) }
