package com.alnorix.terminal.ui.sftp

/** A file transfer in flight. */
data class Transfer(
    val name: String,
    val isUpload: Boolean,
    val transferred: Long,
    val total: Long,
)
