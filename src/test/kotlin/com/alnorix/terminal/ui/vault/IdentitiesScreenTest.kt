/*
 * Compose UI tests for IdentitiesScreen, each run against a real AppContainer built on AppDirs
 * pointing into a JUnit temp directory. Each test seeds data straight through the container's
 * repositories. It then drives the screen with clicks and text input. Last, it checks what was
 * stored: the identity list, the password read back through container.secrets.decryptString, and
 * the hosts that referred to a deleted identity.
 */
package com.alnorix.terminal.ui.vault

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class IdentitiesScreenTest {
    @TempDir
    lateinit var dir: File
    private val container by lazy { AppContainer(AppDirs(File(dir, "app"))) }
    /**
     * A getter rather than a stored value, so each read after a click sees the repository's
     * current list.
     */
    private val identities get() = container.identities.identities.value

    @AfterEach
    fun stop() = runBlocking { container.appScope.coroutineContext.job.cancelAndJoin() }

    /**
     * Every seeded identity gets username "ops", which editsAnIdentityKeepingItsPassword checks is
     * left unchanged on the entry it does not edit.
     */
    private fun saveIdentity(name: String, password: String) =
        container.identities.save(Identity(name = name, username = "ops", encryptedPassword = container.secrets.encryptString(password)))

    @Test
    fun addsAnIdentityWithPasswordAndKey() = runComposeUiTest {
        saveIdentity("first", "pw1")
        container.keys.save(SshKey(name = "deploy", type = "ssh-ed25519", publicKey = "p", fingerprint = "f", encryptedPrivateKey = ""))
        setContent { IdentitiesScreen(container) }
        onNodeWithText("New identity").performClick()
        // The indexes rely on the editor's editable fields appearing as name, username, then
        // password.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("second")
        fields[1].performTextInput("root")
        fields[2].performTextInput("hunter2")
        // The test relies on the key chooser first reading "No key"; clicking it lets the saved
        // key "deploy" be picked.
        onNodeWithText("No key").performClick()
        onNodeWithText("deploy").performClick()
        onNodeWithText("Save").performClick()
        // Index 1 because the new identity follows the seeded "first", so the list keeps save
        // order.
        val added = identities[1]
        assertEquals("second" to "root", added.name to added.username)
        assertEquals("hunter2", container.secrets.decryptString(added.encryptedPassword!!))
        // single() also fails the test if more than one key was stored.
        assertEquals(container.keys.keys.value.single().id, added.keyId)
        onNodeWithText("first").assertExists()
        // The row subtitle joins username, password state and key name with " · ".
        onNodeWithText("root · password saved · key deploy").assertExists()
    }

    @Test
    fun editsAnIdentityKeepingItsPassword() = runComposeUiTest {
        saveIdentity("first", "pw1")
        saveIdentity("second", "pw2")
        setContent { IdentitiesScreen(container) }
        onNodeWithText("second").performClick()
        // Field 1 is the username; the password field is left untouched, so saving must keep the
        // stored encrypted password, as the checks below show.
        onAllNodes(hasSetTextAction())[1].performTextReplacement("admin")
        onNodeWithText("Save").performClick()
        val edited = identities[1]
        assertEquals("second" to "admin", edited.name to edited.username)
        assertEquals("pw2", container.secrets.decryptString(edited.encryptedPassword!!))
        assertEquals("ops", identities[0].username)
    }

    @Test
    fun deletesAnIdentityAfterAskingAndDetachesHosts() = runComposeUiTest {
        saveIdentity("first", "pw1")
        saveIdentity("second", "pw2")
        val first = identities[0].id
        container.hosts.save(Host(hostname = "h", username = "u", identityId = first))
        setContent { IdentitiesScreen(container) }
        onAllNodesWithContentDescription("Delete")[0].performClick()
        onNodeWithText("Delete first?").assertExists()
        // onNodeWithText matches text, not content descriptions, so this finds the dialog's Delete
        // button rather than the row icons.
        onNodeWithText("Delete").performClick()
        assertEquals(listOf("second"), identities.map { it.name })
        // The host outlives the delete, with its identity link cleared to null.
        assertNull(container.hosts.hosts.value.single().identityId)
    }
}
