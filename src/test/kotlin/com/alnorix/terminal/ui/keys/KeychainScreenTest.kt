/*
 * Exercises KeychainScreen and the key helpers it uses against a real AppContainer kept in a temp
 * folder. The UI tests generate, import, export, rename and delete keys through the screen, then
 * check the stored SshKey records by decrypting them with container.secrets and parsing them with
 * SshKeys. File choosers are passed in as lambdas, so each test decides which file a pick returns.
 * The last two tests call loadKeyBytes, importKeyResult and generateKeyDialogJob directly, without
 * any UI, to cover size limits, non-key input and a failing generator.
 */
package com.alnorix.terminal.ui.keys

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.Identity
import com.alnorix.terminal.data.SshKey
import com.alnorix.terminal.ssh.InvalidKeyException
import com.alnorix.terminal.ssh.KeyAlgorithm
import com.alnorix.terminal.ssh.PassphraseRequiredException
import com.alnorix.terminal.ssh.SshKeys
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class KeychainScreenTest {
    @TempDir
    lateinit var dir: File
    private val container by lazy { AppContainer(AppDirs(File(dir, "app"))) }
    private val keys get() = container.keys.keys.value

    @AfterEach
    fun stop() = runBlocking { container.appScope.coroutineContext.job.cancelAndJoin() }

    /**
     * Stores a passphrase-free ED25519 key with its private bytes encrypted, and returns the raw
     * private bytes so tests can compare them with what the screen exports.
     */
    private fun saveKey(name: String): ByteArray {
        val material = SshKeys.generate(KeyAlgorithm.ED25519, name, null)
        container.keys.save(SshKey(name = name, type = material.type, publicKey = material.publicKey,
            fingerprint = material.fingerprint, encryptedPrivateKey = container.secrets.encrypt(material.privateKey)))
        return material.privateKey
    }

    @Test
    fun generatesEd25519EcdsaAndRsaKeys() = runComposeUiTest {
        setContent { KeychainScreen(container, renderEmbedded = true) }
        val types = listOf(KeyAlgorithm.ED25519 to "ssh-ed25519", KeyAlgorithm.ECDSA_256 to "ecdsa-sha2-nistp256",
            KeyAlgorithm.RSA_3072 to "ssh-rsa")
        types.forEachIndexed { i, (algorithm, type) ->
            onNodeWithText("Generate key").performClick()
            // The dialog's text fields are taken in order: the name first, then the passphrase.
            val fields = onAllNodes(hasSetTextAction())
            fields[0].performTextInput("key$i")
            // Only the first key gets a passphrase, kept encrypted beside it.
            if (i == 0) fields[1].performTextInput("pw")
            // ED25519 is the selected algorithm when the dialog opens; clicking its label opens
            // the choice, and a second click picks the wanted algorithm.
            if (algorithm != KeyAlgorithm.ED25519) {
                onNodeWithText(KeyAlgorithm.ED25519.label).performClick()
                onNodeWithText(algorithm.label).performClick()
            }
            onNodeWithText("Generate").performClick()
            // The long timeout allows for RSA generation, which can take far longer than the other
            // two.
            waitUntil(timeoutMillis = 60_000) { keys.size == i + 1 }
            // keys[i] assumes each new key is added at the end of the list.
            val key = keys[i]
            assertEquals("key$i", key.name)
            assertEquals(type, key.type)
            val private = container.secrets.decrypt(key.encryptedPrivateKey)
            val passphrase = key.encryptedPassphrase?.let(container.secrets::decryptString)
            assertEquals(if (i == 0) "pw" else null, passphrase)
            // The stored private key, parsed with the stored passphrase, must give the stored
            // fingerprint, which ties the two records together.
            assertEquals(key.fingerprint, SshKeys.parse(private, passphrase, "").fingerprint)
        }
        // The first key's stored private key really is protected: parsing it without a passphrase
        // throws.
        assertThrows<PassphraseRequiredException> { SshKeys.parse(container.secrets.decrypt(keys[0].encryptedPrivateKey), null, "") }
        waitForIdle()
        types.indices.forEach { onNodeWithText("key$it").assertExists() }
    }

    @Test
    fun importsPlainAndPassphraseProtectedKeys() = runComposeUiTest {
        val plain = File(dir, "id_plain").apply { writeBytes(SshKeys.generate(KeyAlgorithm.ED25519, "", null).privateKey) }
        val locked = File(dir, "id_locked").apply { writeBytes(SshKeys.generate(KeyAlgorithm.ED25519, "", "secret").privateKey) }
        // Each "Import key" click takes the next file: the plain key first, then the locked one.
        val picks = ArrayDeque(listOf(plain, locked))
        setContent { KeychainScreen(container, chooseImport = { picks.removeFirst() }) }
        onNodeWithText("Import key").performClick()
        waitUntil(timeoutMillis = 10_000) { keys.size == 1 }
        onNodeWithText("Import key").performClick()
        // The locked key opens a passphrase prompt named after its file instead of being saved.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Passphrase for id_locked").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextInput("wrong")
        onNodeWithText("Import").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Wrong passphrase").fetchSemanticsNodes().isNotEmpty() }
        // The field starts empty again; an empty passphrase is asked for again, no longer "wrong".
        onNodeWithText("Import").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Wrong passphrase").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Passphrase for id_locked").assertExists()
        // Neither failed attempt stored anything.
        assertEquals(1, keys.size)
        onNode(hasSetTextAction()).performTextInput("secret")
        onNodeWithText("Import").performClick()
        waitUntil(timeoutMillis = 10_000) { keys.size == 2 }
        onNodeWithText("Passphrase for id_locked").assertDoesNotExist()
        // Names come from the file names, in import order.
        assertEquals(listOf("id_plain", "id_locked"), keys.map { it.name })
        assertNull(keys[0].encryptedPassphrase)
        assertEquals("secret", container.secrets.decryptString(keys[1].encryptedPassphrase!!))
        // The stored private key is the file's bytes unchanged, still protected by its passphrase,
        // which is stored separately.
        assertArrayEquals(locked.readBytes(), container.secrets.decrypt(keys[1].encryptedPrivateKey))
        onNodeWithText("id_plain").assertExists()
        onNodeWithText("id_locked").assertExists()
    }

    @Test
    fun exportsThePrivateKey() = runComposeUiTest {
        saveKey("alpha")
        val private = saveKey("beta")
        val out = File(dir, "exported")
        // The export chooser returns the target file only when the key being exported is named
        // "beta"; for any other key it returns null.
        setContent { KeychainScreen(container, chooseExport = { out.takeIf { _ -> it.name == "beta" } }) }
        // Index 1 is beta's row; this screen has no header menu before the rows.
        onAllNodesWithContentDescription("More")[1].performClick()
        onNodeWithText("Export private key").performClick()
        // The export runs in the background, so the test waits for the file to appear.
        waitUntil(timeoutMillis = 10_000) { out.exists() }
        // The exported file holds the decrypted private key, byte for byte.
        assertArrayEquals(private, out.readBytes())
    }

    @Test
    fun renamesAKey() = runComposeUiTest {
        saveKey("alpha")
        saveKey("beta")
        setContent { KeychainScreen(container) }
        onAllNodesWithContentDescription("More")[1].performClick()
        onNodeWithText("Rename").performClick()
        onNode(hasSetTextAction()).performTextReplacement("gamma")
        // The menu item is gone once the dialog is open, so this "Rename" is the dialog's button.
        onNodeWithText("Rename").performClick()
        assertEquals(listOf("alpha", "gamma"), keys.map { it.name })
        onNodeWithText("gamma").assertExists()
    }

    @Test
    fun deletesAKeyAfterAskingAndDetachesIt() = runComposeUiTest {
        saveKey("alpha")
        saveKey("beta")
        val alpha = keys[0].id
        container.hosts.save(Host(hostname = "h", username = "u", keyId = alpha))
        container.identities.save(Identity(name = "i", username = "u", keyId = alpha))
        setContent { KeychainScreen(container) }
        // The usage line counts only the one host, even though an identity also points at this
        // key.
        onNodeWithText("Used by 1 host").assertExists()
        onAllNodesWithContentDescription("More")[0].performClick()
        onNodeWithText("Delete").performClick()
        onNodeWithText("Delete alpha?").assertExists()
        assertEquals(2, keys.size)
        // Clicking Delete in the confirmation removes the key, and it also clears the key
        // reference on every host and identity that used it.
        onNodeWithText("Delete").performClick()
        assertEquals(listOf("beta"), keys.map { it.name })
        assertNull(container.hosts.hosts.value.single().keyId)
        assertNull(container.identities.identities.value.single().keyId)
    }

    @Test
    fun refusesOversizedAndNonKeyFiles() = runBlocking {
        // 65,537 bytes, one byte over 64 KiB, is refused before any attempt to parse it.
        val big = File(dir, "big").apply { writeBytes(ByteArray(64 * 1024 + 1)) }
        assertEquals("That file is too large to be a key", loadKeyBytes(big).exceptionOrNull()?.message)
        // Bytes that are not a key fail with InvalidKeyException instead of throwing out of the
        // call.
        assertTrue(importKeyResult("not a key".toByteArray(), null, "x").exceptionOrNull() is InvalidKeyException)
    }

    @Test
    fun generationFailureKeepsTheDialogOpenWithTheError() = runBlocking {
        // Shorthand for building String state holders.
        val state = { v: String -> mutableStateOf(v) }
        val error = mutableStateOf<String?>(null)
        val working = mutableStateOf(true)
        var dismissed = false
        var got: Pair<String, String?>? = null
        // Runs the dialog's job directly, with a generator that records the name and passphrase it
        // gets and then throws.
        generateKeyDialogJob({ name, _, passphrase, _ -> got = name to passphrase; throw IllegalStateException("no entropy") }, { dismissed = true },
            state(" k "), mutableStateOf(KeyAlgorithm.ED25519), state(""), state(""), error, working)
        // The name arrives trimmed and an empty passphrase arrives as null.
        assertEquals("k" to null, got)
        // The exception's message becomes the dialog's error, the dismiss callback is never
        // called, and working is set back to false.
        assertEquals("no entropy", error.value)
        assertFalse(dismissed)
        assertFalse(working.value)
    }
}
