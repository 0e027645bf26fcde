package com.alnorix.terminal.ui.snippets

// Snippet rows all share one content type, so every item reports null.
internal val DefaultContentType: (Any?) -> Any? = { null }
