package com.alnorix.terminal.ui.keys

import java.io.File

/** Read a picked key file, refusing files over 64 KiB. */
internal fun loadKeyBytes(file: File): Result<ByteArray> = runCatching {
    // Size is checked first, so an oversized file is never read.
    require(file.length() <= 64 * 1024) { "That file is too large to be a key" }
    file.readBytes()
}
