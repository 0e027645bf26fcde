/*
 * Checks the JSON-file repositories and the secret box against a temp folder. Each repository
 * loads its file when it is built, keeps the list in a state flow, and writes changes through the
 * shared coroutine scope. flush() writes at once, which is the path taken on shutdown. Building a
 * new repository on the same folder stands in for a restart. The tests also cover corrupt files,
 * unknown fields, the rules each repository keeps for its references, and encryption at rest.
 */
package com.alnorix.terminal.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DataStoreTest {
    @TempDir lateinit var dir: File
    /**
     * SupervisorJob keeps one failed write from cancelling the rest; the AfterEach hook cancels
     * and joins this job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Waits for a write in flight, so the temp folder can be deleted.
    @AfterEach fun end() = runBlocking { scope.coroutineContext.job.cancelAndJoin() }

    /**
     * The host uses a non-default port, an environment map and a port forward, so nested fields
     * must survive the JSON round trip too.
     */
    private val host = Host(
        hostname = "box", username = "root", port = 2222, environment = mapOf("LANG" to "C"),
        portForwards = listOf(PortForward(bindPort = 8080, destinationHost = "db", destinationPort = 5432)),
    )

    @Test
    fun `everything saved is read back after a restart`() {
        val hosts = HostRepository(dir, scope)
        val identities = IdentityRepository(dir, scope)
        val keys = KeyRepository(dir, scope)
        val snippets = SnippetRepository(dir, scope)
        val known = KnownHostRepository(dir, scope)
        val identity = Identity(name = "ops", username = "ops")
        val key = SshKey(name = "k", type = "ssh-ed25519", publicKey = "p", fingerprint = "f", encryptedPrivateKey = "e")
        val snippet = Snippet(name = "up", command = "uptime")
        val entry = KnownHost("[box]:2222", "ssh-ed25519", "AAAA", "SHA256:x")
        hosts.save(host); identities.save(identity); keys.save(key); snippets.save(snippet); known.trust(entry)
        // The shutdown path: every repository flushed synchronously.
        listOf(hosts::flush, identities::flush, keys::flush, snippets::flush, known::flush).forEach { it() }
        // SettingsRepository takes the file itself rather than the folder, and the new instance
        // below reads the change back without any flush.
        SettingsRepository(File(dir, "settings.json")).update { it.copy(fontSizeSp = 20, uiThemeMode = UiThemeMode.DARK) }

        // Each check builds a fresh repository, so the values come from disk and not from the
        // instance that saved them.
        assertEquals(listOf(host), HostRepository(dir, scope).hosts.value)
        assertEquals(listOf(identity), IdentityRepository(dir, scope).identities.value)
        assertEquals(listOf(key), KeyRepository(dir, scope).keys.value)
        assertEquals(listOf(snippet), SnippetRepository(dir, scope).snippets.value)
        assertEquals(listOf(entry), KnownHostRepository(dir, scope).knownHosts.value)
        val settings = SettingsRepository(File(dir, "settings.json")).current
        assertEquals(20, settings.fontSizeSp)
        assertEquals(UiThemeMode.DARK, settings.uiThemeMode)
    }

    @Test
    fun `an update reaches disk without a flush`() {
        HostRepository(dir, scope).save(host)
        val file = File(dir, "hosts.json")
        // The write runs in the background on the scope, so the test polls for the file for up to
        // five seconds instead of calling flush.
        val deadline = System.currentTimeMillis() + 5_000
        while (!file.exists() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf(host), HostRepository(dir, scope).hosts.value)
    }

    @Test
    fun `a corrupt file is moved aside and unknown fields are ignored`() {
        // A corrupt file loads as an empty list. The file is renamed to
        // hosts.json.corrupt-<suffix> with its content unchanged, so a later save cannot overwrite
        // it.
        File(dir, "hosts.json").writeText("{not json")
        val hosts = HostRepository(dir, scope)
        assertTrue(hosts.hosts.value.isEmpty())
        assertFalse(File(dir, "hosts.json").exists())
        assertEquals("{not json", dir.listFiles()!!.single { it.name.startsWith("hosts.json.corrupt-") }.readText())

        // Both the top-level "future" field and the item field "x" are unknown; loading ignores
        // them instead of failing.
        File(dir, "snippets.json").writeText("""{"version":1,"future":0,"items":[{"name":"a","command":"b","x":1}]}""")
        assertEquals("b", SnippetRepository(dir, scope).snippets.value.single().command)

        File(dir, "settings.json").writeText("garbage")
        // An unreadable settings file falls back to the defaults.
        assertEquals(AppSettings(), SettingsRepository(File(dir, "settings.json")).current)
    }

    @Test
    fun `repository rules`() {
        val hosts = HostRepository(dir, scope)
        // The jump host refers to key k1 and identity i1, so clearing the references below has
        // something to clear on more than one host.
        val jump = Host(hostname = "j", username = "u", keyId = "k1", identityId = "i1")
        hosts.save(jump)
        hosts.save(host.copy(jumpHostId = jump.id, keyId = "k1"))
        hosts.save(host.copy(label = "renamed", jumpHostId = jump.id, keyId = "k1")) // same id: replaced in place
        assertEquals("renamed", hosts[host.id]!!.label)
        assertNull(hosts[null])
        // Deleting a key or an identity elsewhere calls these to null every host field that points
        // at it.
        hosts.clearKeyReferences("k1")
        hosts.clearIdentityReferences("i1")
        assertTrue(hosts.hosts.value.all { it.keyId == null && it.identityId == null })
        val extra = Host(hostname = "x", username = "u")
        // saveAll replaces entries whose ids exist, in place, and appends new ones: jump keeps
        // first place with label "J", and extra goes last with the default empty label.
        hosts.saveAll(listOf(jump.copy(label = "J"), extra))
        assertEquals(listOf("J", "renamed", ""), hosts.hosts.value.map { it.label })
        // Deleting a host also clears the jumpHostId of every host that used it as a jump.
        hosts.delete(jump.id)
        assertNull(hosts[host.id]!!.jumpHostId)
        hosts.markConnected(extra.id)
        assertTrue(hosts[extra.id]!!.lastConnectedAt > 0)

        val known = KnownHostRepository(dir, scope)
        // Trusting the same host and key type again replaces the old entry. The newest entry goes
        // to the end: after A, B, C for rsa, ed25519, rsa, the list is B then C.
        known.trust(KnownHost("h", "ssh-rsa", "A", "a"))
        known.trust(KnownHost("h", "ssh-ed25519", "B", "b"))
        known.trust(KnownHost("h", "ssh-rsa", "C", "c"))
        assertEquals(listOf("B", "C"), known.find("h").map { it.key })
        // remove with a key type drops only that entry; remove with just the host drops all of its
        // entries.
        known.remove("h", "ssh-rsa")
        assertEquals(listOf("B"), known.find("h").map { it.key })
        known.remove("h")
        assertTrue(known.find("h").isEmpty())
    }

    @Test
    fun `secrets are encrypted at rest with the key file in the data folder`() {
        // The box creates secret.key in the folder on first use and reads it on later starts.
        val box = SecretBox(dir)
        val encrypted = box.encryptString("hunter2")
        assertTrue(encrypted.startsWith("aes1:"))
        assertFalse("hunter2" in encrypted)
        // Encrypting the same text twice gives different output, so two equal secrets cannot be
        // spotted by comparing ciphertexts.
        assertNotEquals(encrypted, box.encryptString("hunter2"))
        assertEquals(32L, File(dir, "secret.key").length())
        // A new instance (the next start) reads the same key.
        assertEquals("hunter2", SecretBox(dir).decryptString(encrypted))
        // Another data folder has another key; tampering and foreign formats are refused.
        assertThrows<Exception> { SecretBox(File(dir, "other")).decryptString(encrypted) }
        // Changing the last characters of the encoded payload makes decryption fail rather than
        // return altered text.
        assertThrows<Exception> { box.decryptString(encrypted.dropLast(4) + "AAA=") }
        // Input without the box's prefix is rejected with IllegalArgumentException before any
        // decryption is tried.
        assertThrows<IllegalArgumentException> { box.decrypt("hunter2") }
    }
}
