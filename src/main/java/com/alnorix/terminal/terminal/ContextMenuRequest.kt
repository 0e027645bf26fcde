package com.alnorix.terminal.terminal

/** A request to open the context menu of a tab at the given coordinates. */
data class ContextMenuRequest(val tabId: String, val x: Int, val y: Int)
