/*
 * Checks the Terminals section against the real session manager. Tabs connect over telnet to small
 * socket peers on loopback, and the test reads tab status, the active tab id and container
 * messages while it clicks the Compose strip and menus. The deck slot holds a tagged box, so its
 * presence tells whether the deck is shown. Each tab's terminal widget is reached through
 * tab.widget for key events, context menus and screen text. setUp starts a message collector;
 * tearDown cancels it, shuts the container down and closes every peer.
 */
package com.alnorix.terminal.ui.terminal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.Section
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.data.Snippet
import com.alnorix.terminal.terminal.TabStatus
import com.alnorix.terminal.terminal.TerminalTab
import com.alnorix.terminal.terminal.sessions
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The Terminals section's jobs on TerminalsScreen and the real SessionManager, with telnet peers
 * on loopback. The Swing deck cannot live in a Compose UI test, so a tagged box stands in for it.
 */
@OptIn(ExperimentalTestApi::class)
class TerminalsScreenTest {
    @TempDir
    lateinit var tmp: File
    private lateinit var container: AppContainer
    /**
     * Getters, so every read sees the current tab list.
     */
    private val sessions get() = container.sessions
    private val tabs get() = sessions.tabs.value
    /**
     * Written by the collector and read by the test thread, so it is a copy-on-write list.
     */
    private val messages = CopyOnWriteArrayList<String>()
    private lateinit var collector: Job
    /**
     * Each Peer registers itself here so that tearDown can close it.
     */
    private val peers = ArrayList<Peer>()

    /** A telnet peer: greets each connection and keeps what the tab sends. */
    private inner class Peer(val label: String) {
        // Port 0 with a backlog of 5, bound to loopback only.
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // Appended by the reader thread and read by the test, so it is a StringBuffer.
        val received = StringBuffer()
        // The latest accepted connection; it is volatile because the accept thread sets it and the
        // test reads it.
        @Volatile var socket: Socket? = null
        // A telnet host with an empty username.
        val host = Host(label = label, hostname = "127.0.0.1", port = server.localPort, username = "", protocol = Protocol.TELNET)

        init {
            peers += this
            Thread {
                while (true) {
                    // accept() throws once the server socket is closed, which turns into null and
                    // ends the loop.
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    socket = s
                    Thread {
                        runCatching {
                            s.getOutputStream().run { write("hello from $label\r\n".toByteArray()); flush() }
                            val input = s.getInputStream()
                            // Each byte is appended as one char until the stream ends.
                            while (true) { val b = input.read(); if (b < 0) break; received.append(b.toChar()) }
                        }
                    }.apply { isDaemon = true }.start()
                }
            }.apply { isDaemon = true }.start()
        }

        // Writes to the latest connection; it fails if none has been accepted yet.
        fun send(text: String) = socket!!.getOutputStream().run { write(text.toByteArray()); flush() }
    }

    @BeforeEach
    fun setUp() {
        container = AppContainer(AppDirs(File(tmp, "data")))
        // Unconfined with UNDISPATCHED subscribes before launch returns, so no message sent after
        // setUp is missed.
        collector = CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.UNDISPATCHED) {
            container.messages.collect { messages += it }
        }
    }

    @AfterEach
    fun tearDown() {
        collector.cancel()
        container.shutdown()
        // Closing the server socket ends the accept thread; the socket close may throw and is
        // ignored.
        peers.forEach { it.server.close(); runCatching { it.socket?.close() } }
    }

    private fun ComposeUiTest.showScreen() = setContent {
        TerminalsScreen(container) { Box(Modifier.fillMaxSize().testTag("deck")) }
    }

    /**
     * Takes the newest tab and waits until it is running and the peer has accepted its connection.
     */
    private fun ComposeUiTest.open(peer: Peer): TerminalTab {
        sessions.openHost(peer.host)
        val tab = tabs.last()
        waitUntil(timeoutMillis = 10_000) { tab.status.value == TabStatus.RUNNING && peer.socket != null }
        return tab
    }

    private fun ComposeUiTest.openMenu(tab: TerminalTab, entry: String) {
        // Calls the panel's context-menu hook directly at (10, 10), as a right-click would.
        tab.widget!!.panel.onContextMenu!!(Point(10, 10))
        onNodeWithText(entry).performClick()
        waitForIdle()
        // Choosing an entry must also close the menu.
        assertNull(sessions.contextMenu.value)
    }

    /**
     * Binds a free loopback port and closes it at once, so a connection to it should be refused.
     */
    private fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Test
    fun emptyStateOffersLocalShellAndHosts() = runComposeUiTest {
        showScreen()
        onNodeWithText("No open terminals").assertExists()
        onNodeWithTag("deck").assertDoesNotExist()
        // Going to TERMINALS first means the Hosts click must change the section.
        container.navigate(Section.TERMINALS)
        onNodeWithText("Hosts").performClick()
        assertEquals(Section.HOSTS, container.navigator.section.value)

        // Local shell opens a tab and switches the section back to TERMINALS.
        onNodeWithText("Local shell").performClick()
        assertEquals(1, tabs.size)
        assertEquals(Section.TERMINALS, container.navigator.section.value)
        onNodeWithTag("deck").assertExists()
        onNodeWithText("No open terminals").assertDoesNotExist()
    }

    @Test
    fun tabStripShowsStatusActivityAndSwitches() = runComposeUiTest {
        showScreen()
        val one = Peer("one")
        val two = Peer("two")
        val first = open(one)
        val second = open(two)
        onAllNodesWithContentDescription("running").assertCountEquals(2)
        // The active session's last log line sits under the terminal.
        onNodeWithText("Connected to 127.0.0.1:${two.server.localPort}").assertExists()

        // Output in the tab out of view marks it until it is selected.
        one.send("ping\r\n")
        // Output reached the first tab while the second was active.
        waitUntil(timeoutMillis = 5_000) { first.activity }
        onNodeWithContentDescription("New output").assertExists()
        onNodeWithText("one").performClick()
        assertEquals(first.id, sessions.activeTabId.value)
        onNodeWithContentDescription("New output").assertDoesNotExist()

        // Ctrl+Tab and Ctrl+Shift+Tab in the terminal step through the tabs, wrapping around.
        fun press(tab: TerminalTab, modifiers: Int) {
            val panel = tab.widget!!.panel
            val event = KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED)
            panel.keyListeners.forEach { it.keyPressed(event) }
        }
        // From the first tab Ctrl+Tab moves to the second, then wraps back to the first.
        press(first, InputEvent.CTRL_DOWN_MASK)
        assertEquals(second.id, sessions.activeTabId.value)
        press(second, InputEvent.CTRL_DOWN_MASK)
        assertEquals(first.id, sessions.activeTabId.value)
        // Adding Shift steps backwards, wrapping from the first tab to the last.
        press(first, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        assertEquals(second.id, sessions.activeTabId.value)
        // The Tab keys switch tabs and are never sent to either peer.
        assertFalse(one.received.contains('\t') || two.received.contains('\t'))
    }

    @Test
    fun closingAskedWhileRunningOnly() = runComposeUiTest {
        showScreen()
        val peer = Peer("live")
        open(peer)
        onNodeWithContentDescription("Close live").performClick()
        onNodeWithText("live is still running. Closing the tab ends it.").assertExists()
        onNodeWithText("Cancel").performClick()
        // Cancel clears the pending request and keeps the tab.
        assertNull(sessions.closeRequest.value)
        assertEquals(1, tabs.size)

        onNodeWithContentDescription("Close live").performClick()
        onNodeWithText("Close").performClick()
        assertTrue(tabs.isEmpty())
        onNodeWithText("No open terminals").assertExists()

        // A session that never came up closes at once.
        sessions.openHost(Host(label = "dead", hostname = "127.0.0.1", port = closedPort(), username = "", protocol = Protocol.TELNET))
        // The peer port is closed, so the tab ends up FAILED.
        waitUntil(timeoutMillis = 10_000) { tabs.single().status.value == TabStatus.FAILED }
        onNodeWithContentDescription("failed").assertExists()
        onNodeWithContentDescription("Close dead").performClick()
        // A tab that never ran closes without any confirmation.
        assertNull(sessions.closeRequest.value)
        assertTrue(tabs.isEmpty())
    }

    @Test
    fun contextMenuEntriesDoTheirJobs() = runComposeUiTest {
        showScreen()
        val peer = Peer("menu")
        val tab = open(peer)
        val panel = tab.widget!!.panel
        waitUntil(timeoutMillis = 5_000) { "hello from menu" in panel.allText() }

        // Clear must wipe the greeting from the panel's text.
        openMenu(tab, "Clear")
        waitUntil(timeoutMillis = 5_000) { "hello from menu" !in panel.allText() }
        val size = container.settings.current.fontSizeSp
        openMenu(tab, "Zoom in")
        assertEquals(size + 1, container.settings.current.fontSizeSp)
        openMenu(tab, "Zoom out")
        assertEquals(size, container.settings.current.fontSizeSp)
        openMenu(tab, "Zoom in")
        openMenu(tab, "Default size")
        // Default size resets the font to 14 whatever it was before.
        assertEquals(14, container.settings.current.fontSizeSp)

        openMenu(tab, "Snippets…")
        onNodeWithText("No snippets yet. Add them in Vault > Snippets.").assertExists()
        onNodeWithText("Close").performClick()

        // Disconnect ends the session and Reconnect brings it back to RUNNING on the same tab.
        openMenu(tab, "Disconnect")
        waitUntil(timeoutMillis = 10_000) { tab.status.value == TabStatus.ENDED }
        openMenu(tab, "Reconnect")
        waitUntil(timeoutMillis = 10_000) { tab.status.value == TabStatus.RUNNING }

        // The tab is running again, so Close tab asks first.
        openMenu(tab, "Close tab")
        onNodeWithText("Close").performClick()
        assertTrue(tabs.isEmpty())
    }

    @Test
    fun menuEntriesFollowTheSession() = runComposeUiTest {
        showScreen()
        // A saved SSH host that does not answer: SFTP and port forwards apply, Disconnect does not.
        val host = Host(label = "box", hostname = "127.0.0.1", port = closedPort(), username = "me")
        container.hosts.save(host)
        // The save is awaited, because the actions look the host up by id.
        waitUntil(timeoutMillis = 5_000) { container.hosts.get(host.id) != null }
        sessions.openHost(host)
        val ssh = tabs.single()
        waitUntil(timeoutMillis = 10_000) { ssh.status.value == TabStatus.FAILED }
        // The callbacks are no-ops; only the labels are checked.
        val actions = TerminalActions(container, sessions, {}, {})
        val full = actions.forTab(ssh, full = true).map { it.label }
        assertTrue(listOf("SFTP files", "Port forwards", "Zoom in", "Reconnect", "Close tab").all { it in full })
        assertFalse("Disconnect" in full)
        // The short menu leaves out SFTP, port forwards and zoom.
        val short = actions.forTab(ssh, full = false).map { it.label }
        assertFalse(listOf("SFTP files", "Port forwards", "Zoom in").any { it in short })

        openMenu(ssh, "Port forwards")
        onNodeWithText("No port forwards are running in box.").assertExists()
        onNodeWithText("Close").performClick()
        // SFTP files stores the host id in the navigator and switches to the SFTP section.
        openMenu(ssh, "SFTP files")
        assertEquals(host.id, container.navigator.sftpHostId.value)
        assertEquals(Section.SFTP, container.navigator.section.value)

        // A local shell restarts rather than reconnects.
        sessions.openLocal(null)
        val local = actions.forTab(tabs.last(), full = true).map { it.label }
        assertTrue("Restart shell" in local)
        assertFalse(listOf("Reconnect", "Disconnect", "SFTP files", "Port forwards").any { it in local })
    }

    @Test
    fun tunnelTabShowsItsLogInPlaceOfTheDeck() = runComposeUiTest {
        showScreen()
        sessions.openTunnel(Host(label = "tun", hostname = "127.0.0.1", port = closedPort(), username = "me"))
        waitUntil(timeoutMillis = 10_000) { tabs.single().status.value == TabStatus.FAILED }
        onNodeWithTag("deck").assertDoesNotExist()
        // The tunnel's log stands in place of the deck, and its connect line shows exactly once.
        onAllNodesWithText("Connecting to me@127.0.0.1:", substring = true).assertCountEquals(1)
    }

    @Test
    fun quickConnectRefusesBadAddress() = runComposeUiTest {
        showScreen()
        onNodeWithContentDescription("New tab").performClick()
        onNodeWithText("Quick connect…").performClick()
        // The address field is found by its placeholder text.
        onNodeWithText("user@host[:port]").performTextInput("not an address")
        onNodeWithText("Connect").performClick()
        waitUntil(timeoutMillis = 5_000) { messages.isNotEmpty() }
        // The bad address yields exactly this one message and opens no tab.
        assertEquals(listOf("Type an address like user@host or user@host:2222"), messages)
        assertTrue(tabs.isEmpty())

        onNodeWithContentDescription("New tab").performClick()
        onNodeWithText("Quick connect…").performClick()
        // A well-formed address opens a tab even though nothing listens on that port.
        onNodeWithText("user@host[:port]").performTextInput("me@127.0.0.1:${closedPort()}")
        onNodeWithText("Connect").performClick()
        assertEquals("127.0.0.1", tabs.single().host?.hostname)
    }

    @Test
    fun snippetsLandInTheActiveTab() = runComposeUiTest {
        showScreen()
        val peer = Peer("snip")
        open(peer)
        // Vault > Run: the screen takes the pending snippet once and sends it.
        container.launcher.runSnippet(Snippet(name = "plain", command = "echo plain"))
        waitUntil(timeoutMillis = 5_000) { "echo plain\r" in peer.received }
        // The pending snippet is cleared once it has been taken.
        assertNull(sessions.pendingSnippet.value)

        // From the Snippets dialog, with a variable filled in first.
        container.snippets.save(Snippet(name = "greet", command = "echo {{who}}"))
        onNodeWithContentDescription("New tab").performClick()
        onNodeWithText("Snippets…").performClick()
        onNodeWithText("greet").performClick()
        // The variable's field carries the placeholder name as its label.
        onNodeWithText("who").performTextInput("world")
        onNodeWithText("Insert").performClick()
        waitUntil(timeoutMillis = 5_000) { "echo world\r" in peer.received }
        // "echo plain" reached the peer only once, so the pending snippet was not sent a second
        // time.
        assertEquals(1, peer.received.split("echo plain").size - 1)
    }

    @Test
    fun saveOutputWritesTheTerminalText() = runComposeUiTest {
        showScreen()
        val tab = open(Peer("save"))
        waitUntil(timeoutMillis = 5_000) { "hello from save" in tab.widget!!.panel.allText() }
        val file = File(tmp, "out.txt")
        saveOutput(container, tab, file)
        assertTrue("hello from save" in file.readText())
        // The parent folder does not exist, so this save fails with a message.
        saveOutput(container, tab, File(tmp, "missing/out.txt"))
        // One message per save: first the success, then the failure.
        waitUntil(timeoutMillis = 5_000) { messages.size == 2 }
        assertEquals("Output saved to out.txt", messages[0])
        assertTrue(messages[1].startsWith("Cannot save output: "))
    }
}
