/*
 * Immutable value type describing one remote directory entry.
 */
package com.alnorix.terminal.ssh

/**
 * As filled by SftpClient.list, modifiedAt is in milliseconds and isDirectory is also true for
 * symlinks that resolve to folders.
 */
data class RemoteFile(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val isSymlink: Boolean,
    val size: Long,
    val modifiedAt: Long,
    val permissions: String,
)
