/*
 * A function that ignores its argument and always returns null.
 */
package com.alnorix.terminal.ui.keys

internal object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
