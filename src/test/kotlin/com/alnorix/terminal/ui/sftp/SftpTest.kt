/*
 * Drives SftpViewModel and the SFTP screens end to end against an in-process MINA SSHD server on
 * loopback. The server serves a temp folder as its root, so every remote change can be checked on
 * disk and every disk change shows up after a refresh. setUp starts the server, saves a password
 * host in a fresh AppContainer and accepts the host-key confirm prompt. Each test then either
 * renders the screens in a Compose UI test or calls the view model directly and polls its state.
 * Every coroutine scope made here goes into scopes, and tearDown cancels them all before it stops
 * the server.
 */
package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.ssh.PromptRequest
import com.alnorix.terminal.ssh.SftpClient
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The SFTP jobs against MINA SSHD's SFTP subsystem on loopback, through the app's own connector. */
@OptIn(ExperimentalTestApi::class)
class SftpTest {
    /**
     * A fresh folder per test, holding the server root, the app data and the local transfer files.
     */
    @TempDir
    lateinit var tmp: File
    /**
     * The server exposes this folder as "/": tests write fixtures here and check results here.
     */
    private lateinit var root: File
    private lateinit var server: SshServer
    // One host key for the whole test, so a restarted server is still the trusted one.
    private val keys = SimpleGeneratorHostKeyProvider()
    private lateinit var container: AppContainer
    private lateinit var host: Host
    /**
     * Every scope created during a test, so that tearDown can cancel prompt collectors and view
     * models together.
     */
    private val scopes = mutableListOf<CoroutineScope>()
    /**
     * Filled from onMessage callbacks on worker threads, hence synchronized; waitFor prints it
     * when it times out.
     */
    private val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @BeforeEach
    fun setUp() {
        // Created before the server starts, because the virtual file system is rooted at this
        // folder.
        root = File(tmp, "root").apply { mkdirs() }
        // Port 0 lets the OS choose a free port, which the host then reads back from server.port.
        server = startServer(0)
        container = AppContainer(AppDirs(File(tmp, "app")))
        // The stored password is encrypted with the container's secrets and must match the
        // authenticator's tester/secret pair.
        host = Host(
            label = "Test server", hostname = "127.0.0.1", port = server.port, username = "tester",
            encryptedPassword = container.secrets.encryptString("secret"),
        )
        // Saved so that the hosts screen and rememberSftpViewModel can find the host by its id.
        container.hosts.save(host)
        // Trusts the test server's key when the connector asks on first contact.
        val answers = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }
        answers.launch {
            // Only Confirm requests are answered; other prompt kinds in a list are left untouched.
            container.prompts.requests.collect { list ->
                list.filterIsInstance<PromptRequest.Confirm>().forEach { it.respond(true) }
            }
        }
    }

    @AfterEach
    fun tearDown() {
        // Scopes are cancelled before the server stops, so no view model job is still running
        // against it.
        scopes.forEach { it.cancel() }
        server.stop(true)
    }

    /**
     * Also used to restart on the same port after a stop, so a host saved with that port can reach
     * the server again.
     */
    private fun startServer(port: Int): SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        keyPairProvider = keys
        // Only tester/secret is accepted, and with keyboard-interactive switched off the password
        // path is the one the client must take.
        setPasswordAuthenticator { user, password, _ -> user == "tester" && password == "secret" }
        keyboardInteractiveAuthenticator = null
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        start()
    }

    /**
     * Each call makes its own scope and a fresh owner object for openSftpClient, then blocks until
     * the first listing of "/" has loaded, so tests can look files up right away.
     */
    private fun viewModel(): SftpViewModel {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }
        val owner = Any()
        return SftpViewModel(
            scope, host.displayName,
            openClient = { openSftpClient(container, host, owner) },
            onMessage = { messages += it },
            tempDir = File(tmp, "open"),
        ).also { vm -> waitFor { vm.state.value.path == "/" && !vm.state.value.loading } }
    }

    /**
     * Polls every 20 ms for up to 15 seconds; on timeout the failure message carries the collected
     * messages.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out; messages: $messages" }
            Thread.sleep(20)
        }
    }

    /**
     * first throws when no entry has that name, so callers must wait for the listing to show it.
     */
    private fun SftpViewModel.file(name: String) = state.value.files.first { it.name == name }

    /**
     * Creates any parent folders first; the default content is the single character x.
     */
    private fun file(path: String, text: String = "x") =
        File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `choose a host, open a folder, go up, refresh and disconnect on the screen`() = screenTest {
        file("docs/readme.txt")
        setContent {
            // null shows the hosts list; a host id shows that host's SFTP screen.
            var chosen by remember { mutableStateOf<String?>(null) }
            val id = chosen
            if (id == null) {
                SftpHostsScreen(container) { chosen = it.id }
            } else {
                // key(id) makes each chosen host get its own remembered view model.
                key(id) { SftpScreen(rememberSftpViewModel(container, id), onBack = { chosen = null }) }
            }
        }
        onNodeWithText(host.displayName).performClick()
        until { onAllText("docs") }
        onNodeWithText("docs").performClick()
        until { onAllText("readme.txt") }
        // Written after the listing has loaded, so only the Refresh below can bring it onto the
        // screen.
        file("docs/later.txt")
        onNodeWithContentDescription("Refresh").performClick()
        until { onAllText("later.txt") }
        onNodeWithContentDescription("Up").performClick()
        // Back at the root the docs folder shows again and its content is gone.
        until { onAllText("docs") && !onAllText("readme.txt") }
        onNodeWithContentDescription("More").performClick()
        onNodeWithText("Disconnect").performClick()
        // Disconnect ends in onBack, which clears the chosen id and brings the hosts list back.
        until { onAllText("Hosts") }
    }

    // The window collects the view model's state on its UI thread. runComposeUiTest's default
    // dispatcher would resume that collector on the view model's worker thread, changing the
    // listing while the test thread measures it; a standard test dispatcher runs it on the test
    // thread between frames, as the window does.
    private fun screenTest(block: suspend ComposeUiTest.() -> Unit) =
        runComposeUiTest(effectContext = StandardTestDispatcher(), block = block)

    /**
     * Returns a boolean instead of asserting, so it can be polled inside until.
     */
    private fun ComposeUiTest.onAllText(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.until(condition: () -> Boolean) = waitUntil(timeoutMillis = 15_000, condition = condition)

    private fun ComposeUiTest.openScreen() {
        setContent { SftpScreen(rememberSftpViewModel(container, host.id), onBack = {}) }
    }

    @Test
    fun `create a folder from the screen`() = screenTest {
        File(root, "docs").mkdirs()
        openScreen()
        until { onAllText("docs") }
        onNodeWithContentDescription("New folder").performClick()
        // A slash in the name must show the error text at once.
        onNode(hasSetTextAction()).performTextInput("docs/escaped")
        onNodeWithText("Names cannot contain /").assertExists()
        // Enter with an invalid name must not submit: the dialog stays open and nothing is
        // created.
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        // The disabled Create button ignores the click, which the check on docs below confirms.
        onNodeWithText("Create").assertIsNotEnabled().performClick()
        onNode(hasSetTextAction()).performTextReplacement("made")
        onNodeWithText("Create").performClick()
        until { onAllText("made") }
        assertTrue(File(root, "made").isDirectory)
        // docs stays empty, so no docs/escaped folder was made through the slash.
        assertEquals(0, File(root, "docs").list()!!.size)
    }

    @Test
    fun `show hidden files, hide Pictures and filter from the screen menu`() = screenTest {
        file(".secret"); file("alpha.txt"); file("beta.txt"); File(root, "Pictures").mkdirs()
        openScreen()
        until { onAllText("alpha.txt") }
        assertFalse(onAllText(".secret"))
        onNodeWithContentDescription("More").performClick()
        onNodeWithText("Show hidden files").performClick()
        until { onAllText(".secret") }
        onNodeWithText("Hide Pictures folder").performClick()
        until { !onAllText("Pictures") }
        onNodeWithContentDescription("More").performClick()
        onNodeWithText("Filter files").performClick()
        // Uppercase "ALP" still matches alpha.txt, because the filter ignores case.
        onNode(hasSetTextAction()).performTextInput("ALP")
        until { !onAllText("beta.txt") }
        assertTrue(onAllText("alpha.txt"))
    }

    @Test
    fun `lost connection shows the error and Retry reconnects`() = screenTest {
        file("here.txt")
        openScreen()
        until { onAllText("here.txt") }
        // The port is kept so that the restart below binds the same one the saved host points at.
        val port = server.port
        server.stop(true)
        // The first refresh may still find the session open; the next ones see it gone.
        val end = System.currentTimeMillis() + 15_000
        while (!onAllText("Retry") && System.currentTimeMillis() < end) {
            // A click that throws is ignored and simply tried again on the next pass.
            runCatching { onNodeWithContentDescription("Refresh").performClick() }
            Thread.sleep(100)
            waitForIdle()
        }
        assertTrue(onAllText("Connection lost"))
        // The restarted server keeps the shared host key, so reconnecting needs no new trust
        // prompt.
        server = startServer(port)
        onNodeWithText("Retry").performClick()
        until { onAllText("here.txt") }
    }

    @Test
    fun `rename, change permissions and refuse a bad mode`() {
        file("old.txt")
        val vm = viewModel()
        vm.rename(vm.file("old.txt"), "new.txt")
        waitFor { vm.state.value.files.any { it.name == "new.txt" } }
        assertTrue(File(root, "new.txt").exists() && !File(root, "old.txt").exists())

        // Mode 640 must appear both in the listing's permission string and on disk.
        vm.changePermissions(vm.file("new.txt"), "640")
        waitFor { vm.file("new.txt").permissions == "-rw-r-----" }
        // Reads real POSIX permissions from the server root, so this check needs a POSIX file
        // system.
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(root, "new.txt").toPath())))

        // An invalid mode is refused with a message that quotes it, and the permissions stay as
        // they were.
        vm.changePermissions(vm.file("new.txt"), "9z")
        waitFor { messages.any { "9z" in it } }
        assertEquals("-rw-r-----", vm.file("new.txt").permissions)
    }

    @Test
    fun `delete a file and a folder with its contents`() {
        file("gone.txt"); file("dir/sub/inner.txt")
        val vm = viewModel()
        vm.delete(vm.file("gone.txt"))
        waitFor { vm.state.value.files.none { it.name == "gone.txt" } }
        // The folder holds sub/inner.txt, so deleting it must remove the nested content too.
        vm.delete(vm.file("dir"))
        waitFor { vm.state.value.files.isEmpty() }
        assertFalse(File(root, "gone.txt").exists() || File(root, "dir").exists())
    }

    @Test
    fun `upload a file and a folder, then download them`() {
        val local = File(tmp, "local").apply { mkdirs() }
        val one = File(local, "one.txt").apply { writeText("one") }
        val tree = File(local, "tree").apply { mkdirs() }
        File(tree, "deep/two.txt").apply { parentFile.mkdirs(); writeText("two") }
        val vm = viewModel()
        vm.upload(listOf(one, tree))
        // The transfer must be finished and both the file and the folder must be listed.
        waitFor { vm.state.value.transfer == null && vm.state.value.files.size == 2 }
        assertEquals("one", File(root, "one.txt").readText())
        assertEquals("two", File(root, "tree/deep/two.txt").readText())

        val target = File(tmp, "down").apply { mkdirs() }
        // Downloading a folder recreates its whole tree under the target folder.
        vm.download(vm.file("tree"), target)
        waitFor { vm.state.value.transfer == null && messages.any { it.startsWith("Downloaded tree") } }
        assertEquals("two", File(target, "tree/deep/two.txt").readText())
        // downloadTo writes to a given file, under a name of its own.
        vm.downloadTo(vm.file("one.txt"), File(target, "copy.txt"))
        waitFor { File(target, "copy.txt").exists() && vm.state.value.transfer == null }
        assertEquals("one", File(target, "copy.txt").readText())
    }

    @Test
    fun `a client that opens after the screen closed is closed`() {
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        var opened: SftpClient? = null
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scopes += it }
        // openClient signals when it is entered and then blocks, so close() lands while the client
        // is still opening.
        val vm = SftpViewModel(
            scope, host.displayName,
            openClient = { entered.countDown(); release.await(); openSftpClient(container, host, Any()).also { opened = it } },
            onMessage = { messages += it },
            tempDir = File(tmp, "open"),
        )
        assertTrue(entered.await(15, TimeUnit.SECONDS))
        vm.close()
        release.countDown()
        // The client that finished opening after close() must end up closed rather than left
        // alive.
        waitFor { opened?.isAlive == false }
    }

    @Test
    fun `cancel a transfer`() {
        // 8 MiB of zeros, large enough to still be in flight when the cancel arrives.
        val big = File(tmp, "big.bin").apply { writeBytes(ByteArray(8 shl 20)) }
        val vm = viewModel()
        vm.upload(listOf(big))
        // Read without waiting, so upload must set transfer before it returns.
        assertEquals("big.bin", vm.state.value.transfer?.name)
        vm.cancelTransfer()
        waitFor { vm.state.value.transfer == null }
        assertTrue("Cancelled big.bin" in messages, messages.toString())
        // After a cancel no partial file is left on the server.
        assertFalse(File(root, "big.bin").exists())
    }

    @Test
    fun `edit and save a text file, refusing a conflict, a binary file and a big file`() {
        val text = file("notes.txt", "hello")
        // A zero byte marks the file as binary.
        File(root, "blob.bin").writeBytes(byteArrayOf(1, 0, 2))
        // 1 MiB plus one byte, just over the editing limit.
        File(root, "huge.txt").writeBytes(ByteArray((1 shl 20) + 1) { 'a'.code.toByte() })
        val vm = viewModel()

        vm.edit(vm.file("blob.bin"))
        waitFor { messages.any { it == "blob.bin looks like a binary file" } }
        vm.edit(vm.file("huge.txt"))
        // Checked without waiting, so the size refusal happens at once, before anything is read.
        assertTrue("huge.txt is too large to edit here (over 1 MB)" in messages)
        assertNull(vm.state.value.editing)

        vm.edit(vm.file("notes.txt"))
        waitFor { vm.state.value.editing != null }
        assertEquals("hello", vm.state.value.editing?.text)
        vm.saveEdit("hello, world")
        waitFor { messages.contains("Saved notes.txt") }
        assertEquals("hello, world", text.readText())

        // Someone else writes the file meanwhile: the next save is refused and their text stays.
        text.writeText("theirs")
        // The modification time is pushed a minute ahead, so the server's timestamp surely differs
        // from the one taken when the file was loaded.
        text.setLastModified(System.currentTimeMillis() + 60_000)
        vm.saveEdit("mine")
        waitFor { messages.any { it.startsWith("notes.txt changed on the server") } }
        // The refused save leaves the other writer's text in place.
        assertEquals("theirs", text.readText())
    }
}
