/*
 * Reads the file as text and parses it against the stored hosts, returning any failure inside a
 * Result.
 */
package com.alnorix.terminal.ui.hosts

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.SshConfigImporter
import java.io.File

internal suspend fun parseImportedConfig(file: File, container: AppContainer) = file.runCatching { SshConfigImporter.parse(readText(), container.hosts.hosts.value) }
