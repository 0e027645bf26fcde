/*
 * Turns an index into the key of the item at that index.
 */
package com.alnorix.terminal.ui.settings

private class FontItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
