package com.alnorix.terminal.ui.sftp

/** Listing sort order; folders always group above files. */
enum class SftpSort { NAME, SIZE, DATE }
