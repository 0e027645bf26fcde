/*
 * Turns an index into the content type of items[index]; an out-of-range index throws.
 */
package com.alnorix.terminal.ui.keys

internal class ContentTypeAccessor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
