/*
 * Runs SessionManager end to end through a fresh AppContainer for each test, with its data under a
 * temporary folder and every Swing call made on the event thread through onEdt. The tests open
 * local shell tabs and type into them, and check the exit and restart rules, the zoom and new-tab
 * keys and a theme change. They also open SSH, tunnel and telnet tabs against an in-process MINA
 * SSHD server and a bare loopback socket. Screen checks poll the widget text for up to fifteen
 * seconds and print the whole screen when they fail.
 */
package com.alnorix.terminal.terminal

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.data.PortForward
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.data.newId
import com.alnorix.terminal.ssh.PromptRequest
import com.alnorix.terminal.ssh.SecretAnswer
import com.jediterm.core.util.TermSize
import java.awt.Color
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.apache.sshd.common.channel.PtyMode
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShell
import org.apache.sshd.server.shell.ProcessShellFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The terminal jobs through SessionManager as the app joins it: local shells are the stand-ins
 * in stubs/bin (on PATH and ComSpec for the tests), SSH is MINA SSHD on 127.0.0.1.
 */
class SessionManagerTest {

    @TempDir
    lateinit var tmp: Path

    private lateinit var container: AppContainer
    private val manager get() = container.sessions

    @BeforeEach
    fun setUp() {
        // pty4j unpacks its library under the first data folder; a test's folder is deleted after it.
        System.setProperty(LocalShells.PTY4J_TMPDIR, System.getProperty("java.io.tmpdir") + "/nocap-test-pty4j")
        container = AppContainer(AppDirs(tmp.resolve("data").toFile()))
    }

    @AfterEach
    fun tearDown() {
        // Shutdown runs on the event thread, like every other call that touches the tabs' widgets.
        onEdt { container.shutdown() }
    }

    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        // invokeAndWait blocks until the block has run, and runCatching carries any exception
        // back, so it is rethrown on the test thread instead of surfacing on the event thread.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (!check()) {
            if (System.nanoTime() > end) throw AssertionError("timed out: $what")
            Thread.sleep(20)
        }
    }

    /**
     * Needs a tab with a widget; tunnel tabs have none, so this must never be called on them.
     */
    private fun screen(tab: TerminalTab) = onEdt { tab.widget!!.panel.allText() }

    /**
     * On timeout the bare timeout error is replaced by one that shows the full screen, so the
     * failure shows what did arrive.
     */
    private fun awaitScreen(tab: TerminalTab, text: String) =
        runCatching { waitUntil(text) { screen(tab).contains(text) } }
            .getOrElse { throw AssertionError("'$text' not on screen:\n${screen(tab)}") }

    /** Opens a tab and gives it the size a shown widget would report. */
    private fun open(action: SessionManager.() -> Unit): TerminalTab = onEdt {
        // Relies on a newly opened tab becoming the active one. The resize is then sent from the
        // test thread, after the event-thread call has returned.
        manager.action()
        manager.activeTab!!
    }.also { it.connector.resize(TermSize(80, 24)) }

    /**
     * Sends the text and then Enter to the active tab; with empty text only the Enter goes out.
     */
    private fun type(text: String) = onEdt { manager.sendToActive(text, pressEnter = true) }

    @Test
    fun `each available shell opens in a numbered tab with the prompt from Settings`() {
        // The prompt setting changes before any tab opens, so every shell starts with zz>.
        container.settings.update { it.copy(promptText = "zz>") }
        assertEquals(
            listOf(LocalShellKind.PWSH, LocalShellKind.POWERSHELL, LocalShellKind.CMD),
            manager.availableShells,
        )
        val tabs = manager.availableShells.map { shell ->
            open { openLocal(shell) }.also { awaitScreen(it, "zz>") }
        }
        // PWSH and POWERSHELL share the title PowerShell, so the second one gets a 2 and cmd keeps
        // its plain title.
        assertEquals(listOf("PowerShell", "PowerShell 2", "cmd"), tabs.map { it.title })
        assertEquals(3, manager.tabCount.value)

        // The $((40+2)) goes out literally, so sum-42 on screen shows that the shell in the
        // last-opened tab evaluated it, not just echoed the line.
        type("echo sum-$((40+2))")
        awaitScreen(tabs.last(), "sum-42")
    }

    @Test
    fun `exit 0 closes a local tab, another exit waits for Enter to restart`() {
        val tab = open { openLocal(LocalShellKind.POWERSHELL) }
        awaitScreen(tab, "¢@π:")
        type("exit 3")
        waitUntil("ended") { tab.status.value == TabStatus.ENDED }
        awaitScreen(tab, "Process exited with code 3")

        // Text without Enter must not restart an ended tab. Nothing signals that, so a fixed pause
        // stands in for waiting.
        onEdt { manager.sendToActive("ls", pressEnter = false) }
        Thread.sleep(200)
        assertEquals(TabStatus.ENDED, tab.status.value)
        // An Enter on its own restarts the ended tab.
        type("")
        waitUntil("restarted") { tab.status.value == TabStatus.RUNNING }

        // Exit code 0 closes the tab instead of waiting, which leaves no tabs open.
        type("exit")
        waitUntil("tab closed") { manager.tabs.value.isEmpty() && manager.tabCount.value == 0 }
    }

    @Test
    fun `tab and zoom keys act, and a theme change reaches open tabs`() {
        val tab = open { openLocal(LocalShellKind.CMD) }
        val widget = tab.widget!!
        // Builds a key press on the terminal panel and hands it straight to the panel's key
        // listeners on the event thread, without needing focus.
        fun press(code: Int, modifiers: Int = InputEvent.CTRL_DOWN_MASK) = onEdt {
            val key = KeyEvent(widget.panel, KeyEvent.KEY_PRESSED, 0, modifiers, code, '\uFFFF')
            widget.panel.keyListeners.forEach { it.keyPressed(key) }
        }
        // Two Ctrl+= presses take the font from 14 to 16, Ctrl+- takes it to 15 and Ctrl+0 resets
        // it to 14, so each step is one point.
        press(KeyEvent.VK_EQUALS)
        press(KeyEvent.VK_EQUALS)
        waitUntil("font 16") { widget.provider.terminalFont.size == 16 }
        press(KeyEvent.VK_MINUS)
        waitUntil("font 15") { widget.provider.terminalFont.size == 15 }
        press(KeyEvent.VK_0)
        waitUntil("font 14") { widget.provider.terminalFont.size == 14 }

        // Ctrl+Shift+T adds a POWERSHELL tab after the existing CMD tab.
        press(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        assertEquals(listOf(LocalShellKind.CMD, LocalShellKind.POWERSHELL), manager.tabs.value.map { it.shell })

        val day = TerminalThemes.byName("No Cap Day")
        container.settings.update { it.copy(terminalTheme = day.name) }
        // The widget background is read on the event thread and compared with a Color built from
        // the theme's background value.
        waitUntil("day theme") { onEdt { widget.background } == Color(day.background) }
    }

    @Test
    fun `SSH, tunnel and telnet tabs open, and connected SSH hosts are marked`() {
        val sshd = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            port = 0
            keyPairProvider = SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey"))
            setPasswordAuthenticator { _, password, _ -> password == "pw" }
            // A shell without a pty: the server turns the terminal's Enter (CR) into a newline.
            shellFactory = object : ProcessShellFactory("/bin/sh", "/bin/sh", "-i") {
                override fun createInvertedShell(channel: ChannelSession) =
                    object : ProcessShell(resolveEffectiveCommand(channel, command, elements)) {
                        // Keeps the pty modes the client asked for and adds ICRNL and ONLCR, so
                        // input CR becomes a newline and output newlines go out as CR LF.
                        override fun resolveShellTtyOptions(modes: Map<PtyMode, Int>) =
                            modes + mapOf(PtyMode.ICRNL to 1, PtyMode.ONLCR to 1)
                    }
            }
            // Allows the port forward the tunnel tab asks for.
            forwardingFilter = AcceptAllForwardingFilter.INSTANCE
            start()
        }
        // Answers the host-key question and the password prompt as the user would.
        val answering = Thread {
            while (!Thread.currentThread().isInterrupted) {
                // Each pass, every 20 ms, answers every pending request with the password pw,
                // which is the only one the server accepts.
                container.prompts.requests.value.forEach { request ->
                    when (request) {
                        is PromptRequest.Confirm -> request.respond(true)
                        is PromptRequest.Secret -> request.respond(SecretAnswer("pw", false))
                        is PromptRequest.KeyboardInteractive -> request.respond(listOf("pw"))
                    }
                }
                // An interrupt during the sleep ends the thread; the finally block sends that
                // interrupt.
                runCatching { Thread.sleep(20) }.onFailure { return@Thread }
            }
        }.apply { isDaemon = true; start() }
        val telnet = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            // Sends one line, then holds the connection open for five seconds so the telnet tab
            // stays connected while it is checked.
            telnet.accept().use { it.getOutputStream().write("telnet-ok\r\n".toByteArray()); Thread.sleep(5000) }
        }.apply { isDaemon = true; start() }
        try {
            val host = Host(hostname = "127.0.0.1", port = sshd.port, username = "tester")
            container.hosts.save(host)
            val ssh = open { openHost(host) }
            waitUntil("ssh running") { ssh.status.value == TabStatus.RUNNING }
            type("echo ssh-$((2+3))")
            awaitScreen(ssh, "ssh-5")
            assertTrue(ssh.isRemote)
            // connectedHostIds must hold exactly this host's id while its tab runs.
            waitUntil("host marked") { manager.connectedHostIds.value == setOf(host.id) }
            assertNotNull(manager.activeSshConnectionFor(host))
            // Kotlin turns the doubled backslashes into \033 and \007 for printf, which prints the
            // OSC 0 sequence that sets the window title.
            type("printf '\\033]0;retitled\\007'")
            waitUntil("title") { ssh.title == "retitled" }

            // Finds a free local port by binding a socket and closing it, for the tunnel to listen
            // on.
            val bind = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            // The forward leads back to the SSH server itself, so the destination is known to be
            // listening.
            val forward = PortForward(bindPort = bind, destinationHost = "127.0.0.1", destinationPort = sshd.port)
            val tunnelHost = host.copy(id = newId(), portForwards = listOf(forward))
            container.hosts.save(tunnelHost)
            val tunnel = open { openTunnel(tunnelHost) }
            waitUntil("tunnel running") { tunnel.status.value == TabStatus.RUNNING }
            assertNull(tunnel.widget)
            assertEquals(listOf(forward.describe()), tunnel.sshBackend!!.activeForwards)

            val tel = open { openHost(Host(hostname = "127.0.0.1", port = telnet.localPort, username = "", protocol = Protocol.TELNET)) }
            awaitScreen(tel, "telnet-ok")
            // SSH, tunnel and telnet make three tabs in all.
            assertEquals(3, manager.tabCount.value)

            onEdt { manager.disconnect(ssh.id) }
            waitUntil("ssh ended") { ssh.status.value == TabStatus.ENDED }
            // Both saved hosts share the same address and user, but only the tunnel host's id
            // stays marked, so marking follows each tab's host id.
            waitUntil("host unmarked") { manager.connectedHostIds.value == setOf(tunnelHost.id) }
        } finally {
            // Stops answering prompts and closes the telnet listener, then closes all tabs, then
            // stops the SSH server at once.
            answering.interrupt()
            telnet.close()
            onEdt { manager.closeAll() }
            sshd.stop(true)
        }
    }
}
