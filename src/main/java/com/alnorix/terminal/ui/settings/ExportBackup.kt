package com.alnorix.terminal.ui.settings

import com.alnorix.terminal.AppContainer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the encrypted setup backup to [file] off the main thread, wiping
 * [password] as soon as it has been consumed.
 */
suspend fun exportBackupWithPassword(
    container: AppContainer,
    file: File,
    password: CharArray,
) {
    val result =
        withContext(Dispatchers.IO) { runCatching { container.exportBackup(file, password) } }
    // Runs whether the export succeeded or threw, because runCatching turns the failure into a
    // result.
    password.fill(' ')
    container.showMessage(result.getOrElse { "Backup failed: ${it.message}" })
}
