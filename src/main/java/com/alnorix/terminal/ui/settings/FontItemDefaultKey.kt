/*
 * Returns null as the key for any item passed in.
 */
package com.alnorix.terminal.ui.settings

private object FontItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
