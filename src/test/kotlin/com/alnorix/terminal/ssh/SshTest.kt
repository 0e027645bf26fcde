/*
 * Runs SshConnector, SshBackend, port forwards and SftpClient against an embedded SSH server. The
 * server accepts password, public-key and keyboard-interactive logins for fixed users. Each test
 * gets fresh repositories in a temp folder. A daemon thread plays the UI: it answers every prompt
 * the PromptBroker queues and records it, so tests can check which prompts appeared and steer the
 * answers. Connections pass through host-key checks, credential lookup, jump hosts and proxies,
 * and the assertions read status messages, stored known hosts, saved secrets and data sent over
 * the sockets.
 */
package com.alnorix.terminal.ssh

import com.alnorix.terminal.data.ForwardType
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.HostRepository
import com.alnorix.terminal.data.Identity
import com.alnorix.terminal.data.IdentityRepository
import com.alnorix.terminal.data.KeyRepository
import com.alnorix.terminal.data.KnownHostRepository
import com.alnorix.terminal.data.PortForward
import com.alnorix.terminal.data.ProxyConfig
import com.alnorix.terminal.data.SecretBox
import com.alnorix.terminal.data.SshKey
import com.jcraft.jsch.ChannelSftp
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** SshConnector, SshBackend, forwards and SftpClient against MINA SSHD on 127.0.0.1. */
class SshTest {
    /**
     * One server is shared by every test in the class, started once before them and stopped after
     * them.
     */
    companion object {
        private lateinit var server: SshServer
        private lateinit var root: Path
        private var sshPort = 0
        @Volatile private var bobKey = ""

        @JvmStatic @BeforeAll
        fun up() {
            // The SFTP tests work inside this folder, and the virtual file system below makes it
            // the server's root.
            root = Files.createTempDirectory("nocap-sftp")
            server = SshServer.setUpDefaultServer().apply {
                host = "127.0.0.1"
                // The host key is generated by the provider, so the client cannot know it in
                // advance and must go through the first-contact prompt.
                keyPairProvider = SimpleGeneratorHostKeyProvider()
                // Only alice with password "secret" gets in by password.
                passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == "alice" && p == "secret" }
                // bob is accepted only with the key whose fingerprint a test stores in bobKey. The
                // field is volatile because the server checks it on its own threads.
                publickeyAuthenticator = PublickeyAuthenticator { u, k, _ -> u == "bob" && KeyUtils.getFingerPrint(k) == bobKey }
                keyboardInteractiveAuthenticator = object : KeyboardInteractiveAuthenticator {
                    // Only kim gets a challenge: one prompt titled MFA, with an echoed "Code: "
                    // field; any other user gets null and no challenge.
                    override fun generateChallenge(s: ServerSession?, user: String?, l: String?, m: String?) =
                        if (user != "kim") null else InteractiveChallenge().apply { interactionName = "MFA"; addPrompt("Code: ", true) }
                    // The challenge succeeds only when the answers are exactly ["1234"].
                    override fun authenticate(s: ServerSession?, user: String?, answers: List<String>?) = answers == listOf("1234")
                }
                // Every forwarding request is allowed, so the tunnel test can open local, remote
                // and dynamic forwards.
                forwardingFilter = AcceptAllForwardingFilter.INSTANCE
                // Sessions run an interactive /bin/sh, so these tests need a system that has one.
                shellFactory = ProcessShellFactory("/bin/sh", "/bin/sh", "-i")
                subsystemFactories = listOf(SftpSubsystemFactory())
                fileSystemFactory = VirtualFileSystemFactory(root)
            }
            server.start()
            // The port is read only after start, once the server is bound.
            sshPort = server.port
        }

        @JvmStatic @AfterAll
        fun down() = server.stop(true)
    }

    @TempDir lateinit var dir: File
    /**
     * Each test instance gets its own scope; end() cancels it and waits for pending repository
     * writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val secrets by lazy { SecretBox(dir) }
    private val hosts by lazy { HostRepository(dir, scope) }
    private val identities by lazy { IdentityRepository(dir, scope) }
    private val keys by lazy { KeyRepository(dir, scope) }
    private val known by lazy { KnownHostRepository(dir, scope) }
    private val prompts = PromptBroker()
    private val connector by lazy { SshConnector(hosts, identities, keys, known, secrets, prompts) }
    /**
     * Status lines from connects and backends are gathered here for tests to search.
     */
    private val status = CopyOnWriteArrayList<String>()

    // Plays the UI: answers every prompt the broker queues with [answer] and keeps it in [asked].
    private val asked = CopyOnWriteArrayList<PromptRequest<*>>()
    /**
     * By default every host key is accepted, the password "secret" is given with remember set, and
     * "1234" answers the challenge. Tests swap in other answers before connecting.
     */
    @Volatile private var answer: (PromptRequest<*>) -> Any? = { r ->
        when (r) {
            is PromptRequest.Confirm -> true
            is PromptRequest.Secret -> SecretAnswer("secret", remember = true)
            is PromptRequest.KeyboardInteractive -> listOf("1234")
        }
    }
    @Volatile private var running = true
    /**
     * The thread starts when the test instance is built and polls the pending requests every 5 ms
     * until end() clears running. It is a daemon, so a stuck poll cannot keep the JVM alive.
     */
    private val responder = thread(isDaemon = true) {
        while (running) {
            // Requests are matched by identity with ===, so each queued request is answered
            // exactly once even while it stays in the list.
            for (r in prompts.requests.value) if (asked.none { it === r }) {
                asked += r
                @Suppress("UNCHECKED_CAST")
                (r as PromptRequest<Any?>).respond(answer(r))
            }
            Thread.sleep(5)
        }
    }

    @AfterEach
    fun end() {
        running = false
        runBlocking { scope.coroutineContext.job.cancelAndJoin() } // no write left in flight
    }

    /**
     * The helper saves the host, because the connector looks up jump hosts and writes remembered
     * passwords by host id.
     */
    private fun host(user: String, f: (Host) -> Host = { it }) =
        f(Host(hostname = "127.0.0.1", port = sshPort, username = user)).also(hosts::save)
    private fun withPassword(h: Host) = h.copy(encryptedPassword = secrets.encryptString("secret"))
    /**
     * The saved copy is preferred so a remembered password or last-connected time from an earlier
     * connect is seen. The test instance acts as the prompt owner.
     */
    private fun connect(h: Host) = connector.connect(hosts[h.id] ?: h, this, status::add)
    private inline fun <reified T> asked() = asked.filterIsInstance<T>()

    /**
     * The read runs on another thread with a ten-second limit, because a blocking read would hang
     * the test if the text never came. StringBuffer is used because the reading thread and the
     * test thread both touch it.
     */
    private fun readUntil(input: InputStream, text: String): String {
        val seen = StringBuffer()
        CompletableFuture.runAsync {
            val buffer = ByteArray(4096)
            while (text !in seen) {
                val n = input.read(buffer)
                if (n < 0) break
                seen.append(String(buffer, 0, n))
            }
        }.get(10, TimeUnit.SECONDS)
        assertTrue(text in seen, "no '$text' in: $seen")
        return seen.toString()
    }

    @Test
    fun `a password is asked, remembered once it works, and then used without asking`() {
        val h = host("alice")
        // The first connect raises two prompts: one to trust the unknown host key, then one for
        // the password, which offers to remember it.
        connect(h).disconnect()
        assertEquals("Unknown host", asked<PromptRequest.Confirm>().single().title)
        assertTrue(asked<PromptRequest.Secret>().single().offerRemember)
        // The host has a non-default port, so its known-host entry is written in the [host]:port
        // form.
        assertEquals("[127.0.0.1]:$sshPort", known.knownHosts.value.single().host)
        assertEquals("secret", secrets.decryptString(hosts[h.id]!!.encryptedPassword!!))
        assertTrue(hosts[h.id]!!.lastConnectedAt > 0)
        asked.clear()
        connect(h).disconnect()
        // The second connect finds both the trusted key and the saved password, so nothing is
        // asked.
        assertTrue(asked.isEmpty())
    }

    @Test
    fun `a rejected saved password is asked for again, and refusing the prompt cancels`() {
        // The saved password is wrong. Its rejection leads to a new password prompt, which is
        // answered correctly but without remember.
        val h = host("alice") { it.copy(encryptedPassword = secrets.encryptString("old")) }
        answer = { r -> if (r is PromptRequest.Secret) SecretAnswer("secret", remember = false) else true }
        connect(h).disconnect()
        assertTrue(asked<PromptRequest.Secret>().single().message.startsWith("The saved password was not accepted."))
        // Because remember was false, the stored password stays "old" even though the new one
        // worked.
        assertEquals("old", secrets.decryptString(hosts[h.id]!!.encryptedPassword!!))
        // A null answer to the password prompt ends the connect with an IOException instead of
        // trying again.
        answer = { r -> if (r is PromptRequest.Secret) null else true }
        assertEquals("Authentication cancelled", assertThrows<IOException> { connect(h) }.message)
    }

    @Test
    fun `a stored key with a passphrase signs in through a shared identity`() {
        // The key has a passphrase, and the server accepts bob only with this key's fingerprint.
        val m = SshKeys.generate(KeyAlgorithm.ECDSA_256, "test", "pp")
        bobKey = m.fingerprint
        val key = SshKey(
            name = "k", type = m.type, publicKey = m.publicKey, fingerprint = m.fingerprint,
            encryptedPrivateKey = secrets.encrypt(m.privateKey), encryptedPassphrase = secrets.encryptString("pp"),
        ).also(keys::save)
        val identity = Identity(name = "bob", username = "bob", keyId = key.id).also(identities::save)
        // The host's own username is "nobody". The identity supplies both the user bob and the
        // key, and the stored passphrase unlocks the key, so no secret prompt appears.
        connect(host("nobody") { it.copy(identityId = identity.id) }).disconnect()
        assertTrue(asked<PromptRequest.Secret>().isEmpty())
    }

    @Test
    fun `keyboard-interactive challenges are answered through the prompt`() {
        connect(host("kim")).disconnect()
        val challenge = asked<PromptRequest.KeyboardInteractive>().single()
        assertEquals("MFA", challenge.title)
        // The prompt text "Code: " arrives with its trailing space trimmed, and the server's echo
        // flag is passed through.
        assertEquals(listOf(PromptField("Code:", echo = true)), challenge.fields)
    }

    @Test
    fun `host keys are trusted on first contact and a changed key asks again`() {
        val h = host("alice", ::withPassword)
        // Refusing the unknown host key ends the connect before authentication, and no known-host
        // entry is stored.
        answer = { false }
        assertEquals("Host key was not trusted", assertThrows<IOException> { connect(h) }.message)
        assertTrue(known.knownHosts.value.isEmpty())
        answer = { true }
        connect(h).disconnect()
        val real = known.knownHosts.value.single()
        // The stored entry is overwritten with a different key, so the next connect sees the
        // server offer a key other than the trusted one.
        known.trust(real.copy(key = "AAAA", fingerprint = "SHA256:old"))
        asked.clear()
        answer = { false }
        assertEquals("Host key changed — connection refused", assertThrows<IOException> { connect(h) }.message)
        val warning = asked<PromptRequest.Confirm>().single()
        // The changed-key prompt is a warning, and its message shows both the trusted and the
        // offered fingerprints.
        assertTrue(warning.isWarning && "Trusted: SHA256:old" in warning.message && "Offered: ${real.fingerprint}" in warning.message)
        answer = { true }
        // Accepting the changed key replaces the stored key with the real one.
        connect(h).disconnect()
        assertEquals(real.key, known.knownHosts.value.single().key)
    }

    @Test
    fun `a host is reached through its jump host or a SOCKS proxy`() {
        // Both hosts point at the same server, so the target connection is tunnelled through a
        // session to that same server.
        val jump = host("alice", ::withPassword)
        val target = host("alice") { withPassword(it).copy(jumpHostId = jump.id) }
        val connection = connect(target)
        assertTrue(connection.isConnected)
        assertTrue(status.any { "via alice@127.0.0.1:$sshPort" in it })
        assertEquals(1, asked.size) // one host key, trusted once

        // The proxy here is this app's own SOCKS server, relaying through the jump connection.
        val socksPort = ServerSocket(0).use { it.localPort }
        // use closes the SOCKS server as soon as the proxied connect returns, which is what ends
        // the proxied session.
        val proxied = Socks5Server(connection.session, "127.0.0.1", socksPort).use { socks ->
            socks.start()
            connect(host("alice") { withPassword(it).copy(proxy = ProxyConfig(hostname = "127.0.0.1", port = socksPort)) })
        }
        assertTrue(status.any { it == "Using SOCKS5 proxy 127.0.0.1:$socksPort" })
        // Closing the proxy ended the session that ran through it.
        val deadline = System.currentTimeMillis() + 5_000
        while (proxied.isConnected && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertFalse(proxied.isConnected)
        connection.disconnect()
    }

    @Test
    fun `connect failures read plainly, and closing the tab during a prompt cancels`() {
        // The helper runs a connect that must fail and returns its message.
        fun failure(h: Host) = assertThrows<IOException> { connect(h) }.message!!
        assertTrue(failure(host("")).startsWith("No username set"))
        val closed = ServerSocket(0).use { it.localPort }
        // The port was closed right after being picked, so nothing listens there.
        assertTrue(failure(host("alice") { it.copy(port = closed) }).startsWith("Connection refused"))
        assertTrue(failure(host("alice") { it.copy(jumpHostId = "gone") }).endsWith("no longer exists"))
        val a = host("alice")
        val b = host("alice") { it.copy(jumpHostId = a.id) }
        // a is saved again pointing at b, so a and b form a loop of jump hosts.
        hosts.save(a.copy(jumpHostId = b.id))
        assertTrue(failure(b).startsWith("Jump host loop detected"))

        val backend = SshBackend(host("alice"), connector, prompts)
        // The password prompt is answered by terminating the backend and then returning null. The
        // start must end as cancelled, not as a failed login.
        answer = { r -> if (r is PromptRequest.Secret) backend.terminate().let { null } else true }
        assertThrows<ConnectionCancelledException> { backend.start(80, 24) { } }

        // A prompt for a cancelled owner is answered at once; none may block the UI thread.
        val broker = PromptBroker()
        val owner = Any()
        broker.cancelAll(owner)
        assertFalse(broker.confirm(owner, "t", "m", "Yes", "No"))
        // Asking for a secret on the Swing event thread throws IllegalStateException, because a
        // blocking prompt there would freeze the UI.
        SwingUtilities.invokeAndWait { assertThrows<IllegalStateException> { broker.askSecret(Any(), "t", "m", "l", false) } }
    }

    @Test
    fun `an ssh terminal runs the startup command with the host's environment`() {
        // The command text contains $GREETING-$((2+3)), not hey-5. So hey-5 only shows up if the
        // remote shell expanded the command with GREETING set to hey.
        val h = host("alice") { withPassword(it).copy(environment = mapOf("GREETING" to "hey"), startupCommand = "echo \$GREETING-\$((2+3))") }
        val backend = SshBackend(h, connector, prompts)
        backend.start(100, 30) { status += it }
        assertTrue(backend.isConnected)
        // A newline is sent to the shell so it prints output; the test then waits for hey-5.
        backend.outputStream.apply { write("\n".toByteArray()); flush() }
        readUntil(backend.inputStream, "hey-5")
        backend.terminate()
        // After terminate, the exit description tells the user that Enter reconnects.
        assertTrue("[Disconnected — press Enter to reconnect]" in backend.describeExit(backend.waitFor()))
        backend.close()
    }

    @Test
    fun `a tunnel session opens local, remote and dynamic forwards`() {
        val lo = "127.0.0.1"
        // The echo server listens on loopback and copies each connection's input back to it, one
        // daemon thread per client.
        val echo = ServerSocket(0, 50, java.net.InetAddress.getByName(lo))
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { echo.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { s.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        // Three free ports are picked by binding and closing sockets, for the local, remote and
        // dynamic forwards.
        val (l, r, d) = List(3) { ServerSocket(0).use { it.localPort } }
        val rules = listOf(
            PortForward(type = ForwardType.LOCAL, bindPort = l, destinationHost = lo, destinationPort = echo.localPort),
            PortForward(type = ForwardType.REMOTE, bindAddress = lo, bindPort = r, destinationHost = lo, destinationPort = echo.localPort),
            PortForward(type = ForwardType.DYNAMIC, bindPort = d),
            PortForward(type = ForwardType.LOCAL, bindPort = echo.localPort, destinationHost = lo, destinationPort = 9), // port taken
            PortForward(type = ForwardType.LOCAL, bindPort = l, enabled = false),
        )
        val backend = SshBackend(host("alice") { withPassword(it).copy(portForwards = rules) }, connector, prompts, tunnelOnly = true)
        backend.start(80, 24) { status += it }
        // Only the three rules that opened are reported as active; the failed one is reported in
        // the status lines instead.
        assertEquals(rules.take(3).map { it.describe() }, backend.activeForwards)
        assertTrue(status.any { "Port forward ${rules[3].describe()} failed" in it })
        // In tunnel-only mode the terminal shows a notice instead of a shell; its text includes
        // "Tunnels open" and ends with "Close this tab".
        assertTrue("Tunnels open" in readUntil(backend.inputStream, "Close this tab"))

        // Each round trip sends one line and expects the echo server to return it through the
        // forward.
        fun roundTrip(s: Socket) = s.use {
            it.soTimeout = 5_000
            it.getOutputStream().write("ping\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        assertEquals("ping", roundTrip(Socket(lo, l)))
        assertEquals("ping", roundTrip(Socket(lo, r)))
        // Java's SOCKS proxy support connects through the dynamic forward to the echo port.
        val socks = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(lo, d)))
        socks.connect(InetSocketAddress(lo, echo.localPort), 5_000)
        assertEquals("ping", roundTrip(socks))
        Socket(lo, d).use { s -> // SOCKS BIND is refused with reply 7
            s.soTimeout = 5_000
            val input = DataInputStream(s.getInputStream())
            // The greeting is SOCKS version 5 with one method, no authentication. The reply 0x0500
            // is version 5 with that method chosen.
            s.getOutputStream().write(byteArrayOf(5, 1, 0))
            assertEquals(0x0500, input.readUnsignedShort())
            s.getOutputStream().write(byteArrayOf(5, 2, 0, 1, 127, 0, 0, 1, 0, 80))
            assertEquals(7, ByteArray(10).also(input::readFully)[1].toInt())
        }
        backend.close()
        // After close the dynamic forward no longer listens, so connecting to its port fails.
        assertThrows<IOException> { Socket(lo, d).close() }
        echo.close()
    }

    @Test
    fun `sftp lists, transfers, renames, changes modes and deletes`() {
        val connection = connect(host("alice", ::withPassword))
        // The SFTP channel is opened on the same session the connection uses, and SftpClient wraps
        // both.
        val channel = (connection.session.openChannel("sftp") as ChannelSftp).apply { connect(5_000) }
        val sftp = SftpClient(channel, connection)
        // The server's file system is rooted at the temp folder, so the home directory is "/".
        assertEquals("/", sftp.home())
        sftp.mkdir("/docs")
        val seen = mutableListOf<Pair<Long, Long>>()
        sftp.upload("hello".byteInputStream(), "/docs/a.txt", TransferProgress { t, total -> seen += t to total })
        // A stream upload reports -1 as the total because its size is not known; the last update
        // shows all 5 bytes sent.
        assertEquals(5L to -1L, seen.last())
        assertEquals("hello", Files.readString(root.resolve("docs/a.txt")))
        val out = ByteArrayOutputStream()
        sftp.download("/docs/a.txt", out, TransferProgress { t, total -> seen += t to total })
        // A download knows the remote file size, so its last update is 5 of 5.
        assertEquals("hello" to (5L to 5L), out.toString() to seen.last())

        sftp.rename("/docs/a.txt", "/docs/b.txt")
        // "600" is parsed as octal, giving 384, which is shown below as -rw-------.
        sftp.chmod("/docs/b.txt", "600".toInt(8))
        Files.createFile(root.resolve("Zed.txt"))
        Files.createFile(root.resolve("apple.txt"))
        // Directories are listed first, and names then sort case-insensitively, so apple.txt comes
        // before Zed.txt.
        assertEquals(listOf("docs", "apple.txt", "Zed.txt"), sftp.list("/").map { it.name })
        val b = sftp.list("/docs").single()
        assertEquals(listOf<Any>("/docs/b.txt", true, "-rw-------", 5L), listOf(b.path, !b.isDirectory, b.permissions, b.size))
        // The modification time is in milliseconds and only has to be within a minute of now.
        assertTrue(Math.abs(sftp.modifiedAt(b.path) - System.currentTimeMillis()) < 60_000)

        // A cancelled upload stops at its first chunk and leaves nothing behind.
        var sent = 0L
        // The progress is cancelled before the upload starts, so the upload must stop after its
        // first chunk.
        val cancelled = TransferProgress { t, _ -> sent = t }.apply { cancel() }
        assertThrows<IOException> { sftp.upload(ByteArray(300_000).inputStream(), "/docs/big", cancelled) }
        // Some bytes were sent, but not all 300,000.
        assertTrue(sent in 1 until 300_000, "$sent")
        // The partly written file is removed, so only b.txt is left.
        assertEquals(listOf("b.txt"), sftp.list("/docs").map { it.name })

        // The directory is deleted with the file still inside it, so delete also removes contents.
        sftp.delete(sftp.list("/").first { it.isDirectory })
        assertEquals(listOf("apple.txt", "Zed.txt"), sftp.list("/").map { it.name })
        assertTrue(sftp.isAlive)
        sftp.close()
        // Closing the SFTP client also disconnects the SSH connection it was given.
        assertFalse(sftp.isAlive || connection.isConnected)
    }
}
