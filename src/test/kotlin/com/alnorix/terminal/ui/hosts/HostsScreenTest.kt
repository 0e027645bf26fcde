/*
 * Drives HostsScreen through its user-facing jobs against a real AppContainer whose repositories
 * write to a fresh temp folder, then checks both what the screen shows and what the repositories
 * hold. Each test seeds hosts through container.hosts, calls show(), then acts through clicks,
 * typing and keys. The rowMenu helper opens a row's overflow menu by counting the "More" buttons.
 * The config-import test calls importConfig directly and collects container.messages on a separate
 * scope to read the notices it posts. Teardown cancels the container's app scope and waits for it
 * to end.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.Section
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.ForwardType
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.PortForward
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.data.ProxyConfig
import com.alnorix.terminal.data.ProxyType
import com.alnorix.terminal.ssh.KeyAlgorithm
import com.alnorix.terminal.ssh.SshKeys
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Hosts section's jobs on HostsScreen, with the real repositories in a temp data folder. */
@OptIn(ExperimentalTestApi::class)
class HostsScreenTest {
    @TempDir
    lateinit var tmp: File
    private lateinit var container: AppContainer
    /**
     * A getter, so every read returns the repository's latest list rather than a copy taken when
     * the test started.
     */
    private val hosts get() = container.hosts.hosts.value

    @BeforeEach
    fun setUp() {
        // A new container per test under the temp folder, so every test starts with no hosts and
        // no keys.
        container = AppContainer(AppDirs(File(tmp, "data")))
    }

    // Not shutdown(): that would build the session launcher, which these jobs never reach.
    @AfterEach
    fun tearDown() = runBlocking { container.appScope.coroutineContext.job.cancelAndJoin() }

    private fun ComposeUiTest.show() = setContent { HostsScreen(container) }

    /**
     * The item is then found by exact text, so it must be the only node with that text while the
     * menu is open.
     */
    private fun ComposeUiTest.rowMenu(index: Int, item: String) {
        // Index 0 is the header's menu; the rows follow in list order.
        onAllNodesWithContentDescription("More")[index].performClick()
        onNodeWithText(item).performClick()
    }

    @Test
    fun `add a host with a password, kept encrypted`() = runComposeUiTest {
        show()
        onNodeWithText("New host").performClick()
        onNodeWithText("Host name").performTextInput("db.example")
        onNodeWithText("Username").performTextInput("alice")
        onNodeWithText("Password").performTextInput("s3cret")
        onNodeWithText("Save").performClick()
        onNodeWithText("alice@db.example").assertExists()
        // single() also fails if Save stored more than one host.
        val saved = hosts.single()
        // No port was typed, so the saved host keeps the default of 22.
        assertEquals(listOf("db.example", "alice", "22"), listOf(saved.hostname, saved.username, saved.port.toString()))
        // The stored field must differ from the typed password, yet decrypt back to it with the
        // container's secrets.
        assertNotEquals("s3cret", saved.encryptedPassword)
        assertEquals("s3cret", container.secrets.decryptString(saved.encryptedPassword!!))
    }

    @Test
    fun `Ctrl+N opens an editor that shows what is wrong and saves nothing`() = runComposeUiTest {
        show()
        // Pressing Ctrl+N on the root node opens the same editor as the "New host" button.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.N) } }
        onNodeWithText("Host name").performTextInput("db.example")
        // Cleared first, so the field holds exactly 70000 rather than text added to the default
        // port.
        onNodeWithText("Port").performTextClearance()
        onNodeWithText("Port").performTextInput("70000")
        onNodeWithText("Save").performClick()
        // Both errors show at once after a single Save; the title stays "New host" and the
        // repository stays empty.
        onNodeWithText("Enter a user name").assertExists()
        onNodeWithText("Enter a port from 1 to 65535").assertExists()
        onNodeWithText("Edit host").assertDoesNotExist()
        onNodeWithText("New host").assertExists()
        assertTrue(hosts.isEmpty())
    }

    @Test
    fun `edit changes only what was edited`() = runComposeUiTest {
        // Every field differs from its default, so if the editor dropped or reset any of them, the
        // equality check after Save would fail.
        val full = Host(
            label = "web", hostname = "10.0.0.5", port = 2222, username = "alice", group = "prod",
            tags = listOf("a", "b"), color = "teal", encryptedPassword = container.secrets.encryptString("pw"),
            agentForwarding = true, environment = mapOf("LANG" to "C"),
            proxy = ProxyConfig(ProxyType.HTTP, "proxy", 3128, "p", container.secrets.encryptString("pp")),
            startupCommand = "htop", keepAliveSeconds = 15, compression = true, terminalType = "vt100",
            portForwards = listOf(PortForward(type = ForwardType.REMOTE, bindPort = 9000, destinationHost = "db", destinationPort = 5432)),
        )
        container.hosts.save(full)
        show()
        // Index 1 is the only row, because index 0 is the header's menu.
        rowMenu(1, "Edit")
        onNodeWithText("Edit host").assertExists()
        onNodeWithText("Label").performTextClearance()
        onNodeWithText("Label").performTextInput("web2")
        onNodeWithText("Save").performClick()
        onNodeWithText("web2").assertExists()
        // The whole host, including its id, encrypted secrets, proxy and forwards, must equal the
        // original with only the label changed.
        assertEquals(full.copy(label = "web2"), hosts.single())
    }

    @Test
    fun `duplicate, then delete asks first (menu and Delete key)`() = runComposeUiTest {
        container.hosts.save(Host(label = "web", hostname = "h", username = "u"))
        show()
        rowMenu(1, "Duplicate")
        onNodeWithText("web (copy)").assertExists()
        // The copy gets its own id; two distinct ids mean the original was not overwritten.
        assertEquals(2, hosts.map { it.id }.distinct().size)

        // Index 2 is the copy's row, the second row in the list.
        rowMenu(2, "Delete")
        onNodeWithText("Delete web (copy)?").assertExists()
        // The confirmation is open but nothing has been removed yet.
        assertEquals(2, hosts.size)
        // An exact-text match, so it hits the dialog's button and not the "Delete web (copy)?"
        // title.
        onNodeWithText("Delete").performClick()
        onNodeWithText("web (copy)").assertDoesNotExist()
        assertEquals(listOf("web"), hosts.map { it.label })

        // A click selects once the double-click window has passed.
        onNodeWithText("web").performClick()
        mainClock.advanceTimeBy(1_000)
        // The Delete key on the root acts on the selected row and also asks for confirmation
        // first; Cancel then leaves the host in place.
        onRoot().performKeyInput { pressKey(Key.Delete) }
        onNodeWithText("Delete web?").assertExists()
        onNodeWithText("Cancel").performClick()
        assertEquals(1, hosts.size)
    }

    @Test
    fun `search narrows the list`() = runComposeUiTest {
        container.hosts.save(Host(label = "alpha", hostname = "a", username = "u"))
        container.hosts.save(Host(label = "beta", hostname = "b", username = "u", tags = listOf("blue")))
        show()
        // "BLU" matches only the tag "blue", so search ignores case and looks at tags as well as
        // labels.
        onNodeWithText("Search hosts").performTextInput("BLU")
        onNodeWithText("beta").assertExists()
        onNodeWithText("alpha").assertDoesNotExist()
    }

    @Test
    fun `groups get headers, named ones first and Ungrouped last`() = runComposeUiTest {
        container.hosts.save(Host(label = "w", hostname = "w", username = "u", group = "web"))
        container.hosts.save(Host(label = "n", hostname = "n", username = "u"))
        // The group is saved with spaces around it, yet the header is found by the plain text
        // "db".
        container.hosts.save(Host(label = "d", hostname = "d", username = "u", group = " db "))
        show()
        // The hosts were saved as web, none, db, but the headers must appear top to bottom as db,
        // web, Ungrouped, so the order does not follow the order of saving.
        val tops = listOf("db", "web", "Ungrouped").map { onNodeWithText(it).getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
    }

    @Test
    fun `quick connect with a bad address shows the field's error`() = runComposeUiTest {
        show()
        // Text with no user part is refused when the IME action is performed.
        onNodeWithText("Quick connect").performTextInput("just-a-host")
        onNodeWithText("Quick connect").performImeAction()
        onNodeWithText("Enter user@host, optionally :port").assertExists()
        // The bad input stays in the field beside the error, so the user can correct it.
        onNodeWithText("just-a-host").assertExists()
    }

    @Test
    fun `row menu offers SFTP and Tunnel only where they apply`() = runComposeUiTest {
        // The labels start with a-, b- and c-, and the loop below relies on the rows appearing in
        // that order.
        val ssh = Host(label = "a-ssh", hostname = "h", username = "u", portForwards = listOf(PortForward(bindPort = 8080, destinationHost = "x", destinationPort = 80)))
        container.hosts.save(ssh)
        container.hosts.save(Host(label = "b-off", hostname = "h", username = "u", portForwards = listOf(PortForward(bindPort = 8081, enabled = false))))
        container.hosts.save(Host(label = "c-telnet", hostname = "h", username = "u", protocol = Protocol.TELNET))
        show()
        // Pairs of (SFTP shown, Tunnel shown): an SSH host with an enabled forward gets both, an
        // SSH host whose only forward is disabled gets SFTP only, and a telnet host gets neither.
        val expected = listOf(listOf(true, true), listOf(true, false), listOf(false, false))
        expected.forEachIndexed { i, (sftp, tunnel) ->
            onAllNodesWithContentDescription("More")[i + 1].performClick()
            assertEquals(sftp, onAllNodesWithText("SFTP").fetchSemanticsNodes().isNotEmpty(), "row $i")
            assertEquals(tunnel, onAllNodesWithText("Tunnel").fetchSemanticsNodes().isNotEmpty(), "row $i")
            // Edit, then Back, closes the menu and leaves the host as it was.
            onNodeWithText("Edit").performClick()
            onNodeWithContentDescription("Back").performClick()
        }
        rowMenu(1, "SFTP")
        // Choosing SFTP records the host's id in the navigator and switches the section, all
        // without opening a connection here.
        assertEquals(ssh.id, container.navigator.sftpHostId.value)
        assertEquals(Section.SFTP, container.navigator.section.value)
    }

    @Test
    fun `import an ssh config with jump host, forwards and keys added once`() = runComposeUiTest {
        // A key file with no passphrase.
        val key = File(tmp, "id_a").apply { writeBytes(SshKeys.generate(KeyAlgorithm.ED25519, "a", null).privateKey) }
        // The same key under a second name is still one Vault key.
        val copy = key.copyTo(File(tmp, "id_a_copy"))
        // A passphrase-protected key, which the import cannot read and so must leave for the user
        // to add.
        val locked = File(tmp, "id_locked").apply { writeBytes(SshKeys.generate(KeyAlgorithm.ED25519, "l", "pw").privateKey) }
        val config = File(tmp, "config").apply {
            writeText(
                """
                Host bastion
                  HostName 192.0.2.1
                  User jump
                Host web
                  HostName 10.0.0.5
                  User alice
                  Port 2222
                  ProxyJump bastion
                  LocalForward 8080 localhost:80
                  IdentityFile ${key.absolutePath}
                Host db
                  HostName 10.0.0.6
                  User bob
                  IdentityFile ${copy.absolutePath}
                Host old
                  HostName 10.0.0.7
                  User carol
                  IdentityFile ${locked.absolutePath}
                """.trimIndent(),
            )
        }
        // Synchronized, because the collector adds to this list on a Default-dispatcher thread
        // while the test thread reads it.
        val messages = Collections.synchronizedList(mutableListOf<String>())
        val listener = CoroutineScope(Dispatchers.Default)
        // UNDISPATCHED starts collecting on this thread at once, so the collector is already
        // running before the first import can post its message.
        listener.launch(start = CoroutineStart.UNDISPATCHED) { container.messages.collect { messages += it } }
        show()
        // The menu's file chooser is a native dialog; the import it starts is this call.
        importConfig(container.appScope, container, config)
        // The second import waits for the first import's notice, so it runs after the first one
        // has finished.
        waitUntil(timeoutMillis = 10_000) { messages.size == 1 }
        importConfig(container.appScope, container, config)
        waitUntil(timeoutMillis = 10_000) { messages.size == 2 }
        listener.cancel()

        // Only the first notice is checked: it counts all four hosts and names the locked key
        // file, which was not imported.
        assertEquals("Imported 4 hosts. Add these passphrase-protected keys in Vault: id_locked", messages[0])
        val byLabel = hosts.associateBy { it.label }
        assertEquals(setOf("bastion", "web", "db", "old"), byLabel.keys)
        val web = byLabel.getValue("web")
        // The ProxyJump name is resolved to the bastion host's id.
        assertEquals(byLabel.getValue("bastion").id, web.jumpHostId)
        // A LocalForward with no bind address is described as bound to 127.0.0.1.
        assertEquals(listOf("L 127.0.0.1:8080 → localhost:80"), web.portForwards.map { it.describe() })
        val vault = container.keys.keys.value.single()
        // web and db point at the same single Vault key, because their files hold the same bytes;
        // old gets no key because its key is locked. single() also shows that importing twice
        // added no second key.
        assertEquals(listOf(vault.id, vault.id, null), listOf(web.keyId, byLabel.getValue("db").keyId, byLabel.getValue("old").keyId))
        onNodeWithText("Imported").assertExists()
        onNodeWithText("web").assertExists()
        // A host with no IdentityFile gets no key.
        assertNull(byLabel.getValue("bastion").keyId)
    }
}
