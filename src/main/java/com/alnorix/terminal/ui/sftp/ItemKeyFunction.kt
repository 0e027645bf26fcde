package com.alnorix.terminal.ui.sftp

import com.alnorix.terminal.ssh.RemoteFile

/** Item key for the lazy list: the key of the file at the given index. */
class ItemKeyFunction(
    private val key: (RemoteFile) -> Any,
    private val items: List<RemoteFile>
) : (Int) -> Any {
    /**
     * The index must be inside items, and keys must be unique per item.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
