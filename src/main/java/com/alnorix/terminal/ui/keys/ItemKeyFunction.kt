/*
 * Turns an index into the key computed from items[index]; an out-of-range index throws.
 */
package com.alnorix.terminal.ui.keys

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
