/*
 * Builds the app's services around one coroutine scope that runs on the Swing event thread and is
 * shared by the five repositories kept under the data directory. The SSH connector is assembled
 * from those repositories plus the secret cipher and prompt broker. Backup export reads each
 * repository's current value and the settings, encrypts them with a password and writes one file;
 * import reverses this and saves into each repository. Shutdown closes sessions, flushes every
 * repository and only then cancels the shared scope.
 */
package com.alnorix.terminal

import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.Backup
import com.alnorix.terminal.data.HostRepository
import com.alnorix.terminal.data.IdentityRepository
import com.alnorix.terminal.data.KeyRepository
import com.alnorix.terminal.data.KnownHostRepository
import com.alnorix.terminal.data.SecretBox
import com.alnorix.terminal.data.SecretCipher
import com.alnorix.terminal.data.SettingsRepository
import com.alnorix.terminal.data.SnippetRepository
import com.alnorix.terminal.data.writeAtomically
import com.alnorix.terminal.ssh.PromptBroker
import com.alnorix.terminal.ssh.SshConnector
import com.alnorix.terminal.terminal.createSessionLauncher

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.swing.Swing

/**
 * Composition root that owns the repositories and services of the app.
 */
class AppContainer(
    val dirs: AppDirs = AppDirs.default(),
    secretCipher: SecretCipher? = null,
) {
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * Dispatchers.Swing runs launched work on the event thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)

    /**
     * An injected cipher wins; otherwise a SecretBox rooted at dirs.root is created.
     */
    val secrets: SecretCipher = secretCipher ?: SecretBox(dirs.root)
    val settings = SettingsRepository(dirs.settingsFile)
    val hosts = HostRepository(dirs.data, appScope)
    val identities = IdentityRepository(dirs.data, appScope)
    val keys = KeyRepository(dirs.data, appScope)
    val snippets = SnippetRepository(dirs.data, appScope)
    val knownHosts = KnownHostRepository(dirs.data, appScope)

    val prompts = PromptBroker()
    val connector = SshConnector(hosts, identities, keys, knownHosts, secrets, prompts)
    val navigator = Navigator()
    /**
     * Created on first access, so if no session was ever opened, shutdown() creates it just to
     * close it.
     */
    val launcher: SessionLauncher by lazy { createSessionLauncher(this) }

    /**
     * With no replay, a notice emitted while nobody collects is lost, and tryEmit fails once 16
     * notices wait for a slow collector.
     */
    private val messageEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** One-shot notices. */
    val messages: SharedFlow<String> = messageEvents.asSharedFlow()

    fun navigate(section: Section) = navigator.navigate(section)

    /** Emits a one-shot notice without suspending. */
    fun showMessage(text: String) {
        // The Boolean from tryEmit is ignored, so a notice that cannot be buffered is silently
        // dropped.
        messageEvents.tryEmit(text)
    }

    /** Write an encrypted backup, reporting which secrets could not be brought along. */
    fun exportBackup(file: File, password: CharArray): String {
        // Backup.collect calls back once per secret it could not include, filling this list.
        val unreadable = mutableListOf<String>()
        val contents = Backup.collect(
            hosts.hosts.value, identities.identities.value, keys.keys.value,
            snippets.snippets.value, knownHosts.knownHosts.value, settings.current,
            secrets,
        ) { unreadable += it }
        // Encryption runs before the write starts, so a failure there leaves the target file
        // untouched.
        file.writeAtomically(Backup.encrypt(contents, password))
        if (unreadable.isEmpty()) return "Backup saved"
        // Secrets that cannot be decrypted on this machine are left out of the backup;
        // log which ones.
        Log.w("AppContainer", "Left out of backup, cannot decrypt on this PC: $unreadable")
        // With unreadable entries "host/h1/password" and "key/k2/passphrase", the result ends in
        // "2 secret(s) this PC cannot decrypt: password of web, passphrase of deploy".
        return "Backup saved without ${unreadable.size} secret(s) this PC cannot decrypt: ${unreadable.describe()}"
    }

    // Entries are "kind/id/field"; the id is replaced by the item's name where it is known.
    private fun List<String>.describe(): String = joinToString(", ") { entry ->
        val parts = entry.split('/')
        val kind = parts[0]
        val id = parts.getOrElse(1) { "" }
        val field = parts.getOrElse(2) { "" }
        // An unknown kind or an id no longer present falls back to printing the raw id.
        val name: String? = when (kind) {
            "identity" -> identities.identities.value.find { it.id == id }?.name
            "key" -> keys.keys.value.find { it.id == id }?.name
            "host" -> hosts.hosts.value.find { it.id == id }?.displayName
            else -> null
        }
        "$field of ${name ?: id}"
    }

    fun importBackup(data: ByteArray, password: CharArray, includeSettings: Boolean): String {
        // Decrypt and restore both finish before anything is saved, so a wrong password or corrupt
        // data throws without changing any repository.
        val imported = Backup.restore(Backup.decrypt(data, password), secrets)
        keys.saveAll(imported.keys)
        identities.saveAll(imported.identities)
        hosts.saveAll(imported.hosts)
        snippets.saveAll(imported.snippets)
        // Known hosts are added one by one through trust rather than replaced wholesale.
        imported.knownHosts.forEach { knownHosts.trust(it) }
        // Settings are restored only on request and keep this device's app lock and
        // Windows shell.
        if (includeSettings) {
            // A backup with no settings leaves current settings unchanged even when
            // includeSettings is true.
            imported.settings?.let { incoming ->
                settings.update { current ->
                    incoming.copy(appLock = current.appLock, windowsShell = current.windowsShell)
                }
            }
        }
        // Known hosts are imported but not counted in this summary.
        return "Imported ${imported.hosts.size} hosts, ${imported.keys.size} keys, " +
            "${imported.identities.size} identities and ${imported.snippets.size} snippets"
    }

    fun shutdown() {
        // A failure while closing sessions is logged, so the flushes below still run.
        runCatching { launcher.closeAll() }
            .onFailure { Log.w("AppContainer", "Closing sessions failed", it) }
        hosts.flush()
        identities.flush()
        keys.flush()
        snippets.flush()
        knownHosts.flush()
        // Cancelled last, after every flush has returned.
        appScope.cancel()
    }
}
