package com.alnorix.terminal.ui.hosts

/** Default mapping of any item to null, allocated once. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, including null items.
     */
    override fun invoke(item: Any?): Any? = null
}
