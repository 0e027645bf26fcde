package com.alnorix.terminal.ui.sftp

import com.alnorix.terminal.ssh.RemoteFile

/** An open buffer: the remote file, its current text and its modification time. */
data class EditedFile(val file: RemoteFile, val text: String, val modifiedAt: Long = 0)
