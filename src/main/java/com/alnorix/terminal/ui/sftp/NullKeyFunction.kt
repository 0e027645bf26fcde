package com.alnorix.terminal.ui.sftp

/** Returns null for any item; the default content type of the lazy list items. */
object NullKeyFunction : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
