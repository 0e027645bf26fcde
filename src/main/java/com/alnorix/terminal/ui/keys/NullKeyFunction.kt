package com.alnorix.terminal.ui.keys

/**
 * Returns null for every item, whatever its type.
 */
internal object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
