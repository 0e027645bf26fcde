/*
 * Resolves a list index to its item's content type; the index must be in range.
 */
package com.alnorix.terminal.ui.hosts

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
