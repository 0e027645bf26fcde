package com.alnorix.terminal.ui.sftp

import com.alnorix.terminal.ssh.RemoteFile

/** Content type for the lazy list: the content type of the file at the given index. */
class ContentTypeFunction(
    private val contentType: (RemoteFile) -> Any?,
    private val items: List<RemoteFile>
) : (Int) -> Any? {
    /**
     * Reads items at call time, so the index must be inside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
