package com.alnorix.terminal.ui.settings

import com.alnorix.terminal.AppContainer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads and decrypts the backup at [file] off the main thread, wiping
 * [password] as soon as it has been consumed.
 */
suspend fun importBackupWithPassword(
    container: AppContainer,
    file: File,
    password: CharArray,
    includeSettings: Boolean,
) {
    val result =
        withContext(Dispatchers.IO) {
            runCatching {
                // The file is read inside runCatching, so a read error is reported like any other
                // import failure.
                container.importBackup(file.readBytes(), password, includeSettings)
            }
        }
    password.fill(' ')
    // An exception without a message falls back to a fixed text.
    container.showMessage(result.getOrElse { it.message ?: "Import failed" })
}
