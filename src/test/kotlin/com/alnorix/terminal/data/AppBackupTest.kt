/*
 * Runs a full backup round trip between two app containers, each on its own data folder and so
 * with its own secret key. Secrets are decrypted on export and sealed with the backup password. On
 * import they are encrypted again with the receiving machine's key. A wrong password or unreadable
 * bytes must be refused before anything is written. Secrets the exporting machine cannot decrypt
 * are left out, and the export message names them.
 */
package com.alnorix.terminal.data

import com.alnorix.terminal.AppContainer
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AppBackupTest {
    @TempDir lateinit var dir: File

    /**
     * Every container made by a test is kept so the AfterEach hook can cancel its app scope and
     * wait for pending writes.
     */
    private val containers = mutableListOf<AppContainer>()
    private fun container(name: String) = AppContainer(AppDirs(File(dir, name))).also(containers::add)

    // Waits for writes in flight, so the temp folder can be deleted.
    @AfterEach
    fun end() = runBlocking { containers.forEach { it.appScope.coroutineContext.job.cancelAndJoin() } }

    @Test
    fun `a backup exported on one machine is imported on another, and a wrong password is refused`() {
        val from = container("a")
        // Each kind of secret is set here: the key's private part and passphrase, the identity
        // password, the host password and the proxy password. Each must survive the move.
        val key = SshKey(
            name = "k", type = "ssh-ed25519", publicKey = "p", fingerprint = "f",
            encryptedPrivateKey = from.secrets.encryptString("PRIVATE"), encryptedPassphrase = from.secrets.encryptString("pp"),
        )
        val identity = Identity(name = "ops", username = "ops", encryptedPassword = from.secrets.encryptString("idpw"))
        val host = Host(
            hostname = "box", username = "root", keyId = key.id, encryptedPassword = from.secrets.encryptString("hostpw"),
            proxy = ProxyConfig(hostname = "proxy", port = 1080, encryptedPassword = from.secrets.encryptString("proxypw")),
        )
        from.keys.save(key); from.identities.save(identity); from.hosts.save(host)
        from.snippets.save(Snippet(name = "up", command = "uptime"))
        from.knownHosts.trust(KnownHost("box", "ssh-ed25519", "AAAA", "SHA256:x"))
        // The app lock is switched on here so the test can show that import does not carry it
        // over.
        from.settings.update { it.copy(fontSizeSp = 18, appLock = true) }
        val file = File(dir, "nocap.backup")
        assertEquals("Backup saved", from.exportBackup(file, "correct horse".toCharArray()))
        // The file is read as ISO-8859-1 so every byte maps to one char and a plaintext password
        // could not hide behind a decoding error.
        assertTrue("hostpw" !in file.readText(Charsets.ISO_8859_1))

        val to = container("b")
        assertThrows<WrongPasswordException> { to.importBackup(file.readBytes(), "wrong".toCharArray(), true) }
        // Bytes that are not a backup at all are reported as a wrong password, not as a separate
        // format error.
        assertThrows<WrongPasswordException> { to.importBackup(byteArrayOf(1, 2, 3), "correct horse".toCharArray(), true) }
        // Neither failed import left a partial result behind.
        assertTrue(to.hosts.hosts.value.isEmpty())

        // The message counts hosts, keys, identities and snippets. Known hosts and settings are
        // restored too but are not counted in it.
        assertEquals(
            "Imported 1 hosts, 1 keys, 1 identities and 1 snippets",
            to.importBackup(file.readBytes(), "correct horse".toCharArray(), includeSettings = true),
        )
        // Secrets come back encrypted with the new machine's key.
        val s = to.secrets
        val h = to.hosts[host.id]!!
        assertEquals("hostpw", s.decryptString(h.encryptedPassword!!))
        assertEquals("proxypw", s.decryptString(h.proxy!!.encryptedPassword!!))
        assertEquals("idpw", s.decryptString(to.identities.get(identity.id)!!.encryptedPassword!!))
        assertEquals("PRIVATE", s.decryptString(to.keys.get(key.id)!!.encryptedPrivateKey))
        assertEquals("pp", s.decryptString(to.keys.get(key.id)!!.encryptedPassphrase!!))
        assertEquals(listOf("uptime"), to.snippets.snippets.value.map { it.command })
        assertEquals(listOf("box"), to.knownHosts.knownHosts.value.map { it.host })
        // Settings come along, except this machine's app lock.
        assertEquals(18, to.settings.current.fontSizeSp)
        assertEquals(false, to.settings.current.appLock)
    }

    @Test
    fun `secrets this machine cannot read are left out and named`() {
        val from = container("a")
        // The stored private part uses the secret box's prefix, but this container cannot decrypt
        // it, so export must skip it.
        val key = SshKey(name = "laptop key", type = "t", publicKey = "p", fingerprint = "f", encryptedPrivateKey = "aes1:AAAA:AAAA")
        from.keys.save(key)
        // This password is in another format that this machine cannot open, which makes it the
        // second skipped secret.
        from.hosts.save(Host(hostname = "box", username = "root", encryptedPassword = "dpapi1:AAAA"))
        val file = File(dir, "b.backup")
        val message = from.exportBackup(file, "pw".toCharArray())
        // The count covers both unreadable secrets. Each one is named by its field and owner: the
        // key by its name, the host as user@hostname.
        assertTrue(message.startsWith("Backup saved without 2 secret(s)"), message)
        assertTrue("private of laptop key" in message && "password of root@box" in message, message)

        val to = container("b")
        // Settings are left out of this import; the test only checks keys and hosts.
        to.importBackup(file.readBytes(), "pw".toCharArray(), includeSettings = false)
        // A key without its private part is dropped; the host comes without a password.
        assertTrue(to.keys.keys.value.isEmpty())
        assertEquals(null, to.hosts.hosts.value.single().encryptedPassword)
    }
}
