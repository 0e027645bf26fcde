/*
 * Applies contentType to the item at a given index of items.
 */
package com.alnorix.terminal.ui.settings

private class FontItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
