package com.alnorix.terminal.terminal

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.TtyConnectorResizeStrategy
import com.jediterm.terminal.TtyConnectorResizeStrategyProvider
import com.alnorix.terminal.Log
import com.alnorix.terminal.backend.TerminalBackend
import com.alnorix.terminal.ssh.ConnectionCancelledException
import com.alnorix.terminal.ssh.SshBackend
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The TTY bridge between a terminal tab and its backend.
 *
 * Creating, starting and ending the backend happen on background threads.
 * Keystrokes typed while a session is still starting are buffered and replayed
 * once it runs.
 *
 * An ended or failed session stays on screen until the tab is closed; Enter
 * restarts it in place.
 */
internal class SessionConnector(
    override val name: String,
    private val factory: () -> TerminalBackend,
    private val postponeResize: Boolean = false,
) : TtyConnector, TtyConnectorResizeStrategyProvider {

    private val statusState = MutableStateFlow(TabStatus.STARTING)

    /**
     * Where this tab's session stands. ENDED and FAILED both leave the tab open in
     * terminal mode: a dead session keeps its scrollback, and Enter restarts it in
     * place - a failed connect leaves behind an in-band "press Enter to try again"
     * line. Only closing the tab discards the screen.
     */
    val status: StateFlow<TabStatus> = statusState.asStateFlow()

    /** The current backend; null until the factory has produced one, and again after [close]. */
    @Volatile var backend: TerminalBackend? = null
        private set

    /** The child process exit status once it ends; null before that. */
    @Volatile var exitStatus: Int? = null
        private set

    /** Invoked (off the main thread) when the child exits on its own. */
    @Volatile var onEnded: ((Int) -> Unit)? = null

    /** Invoked (on the reader thread) whenever output arrives. */
    @Volatile var onOutput: (() -> Unit)? = null

    /** `true` while an interactive full-screen TUI owns the screen. Set by the UI. */
    @Volatile var isAlternateScreen: (() -> Boolean)? = null

    private val logState = MutableStateFlow<List<String>>(emptyList())

    /**
     * A small contextual feed of the session: output reported by the backend,
     * exits and failures.
     *
     * Bounded to [MAX_LOG_LINES] so a chatty or reconnecting backend cannot grow
     * it for the lifetime of the app.
     */
    val log: StateFlow<List<String>> = logState.asStateFlow()

    private val chunks = LinkedBlockingQueue<Any>()
    private var current = ""
    private var position = 0

    /** Guards [statusState], [backend], [generation] and [pendingInput]. */
    private val lock = Any()

    /** Bumped by [launch] and [close]; output from an older generation is dropped before it can render. */
    private var generation = 0

    /** Keystrokes typed while the SSH shell is still being set up. */
    private val pendingInput = ArrayList<ByteArray>()

    /** Counted down by the first [resize]. */
    private val sized = CountDownLatch(1)

    private val closedLatch = CountDownLatch(1)

    @Volatile private var closed = false

    /** `true` once the owning tab has been closed; the session will not reconnect. */
    val isClosed: Boolean get() = closed

    @Volatile private var columns = 80
    @Volatile private var rows = 24

    /** Bring the session up. */
    fun start(waitForSize: Boolean = true) = launch(waitForSize)

    /**
     * Start a fresh session in place of the current one. The old backend is
     * terminated on a background thread; anything it still produces belongs to
     * a stale generation and is dropped.
     */
    fun restart() {
        if (closed) return
        // The status line shows the log's last line; it must not go on reporting the old exit.
        addLog("Restarted")
        val old = synchronized(lock) { backend }
        launch(waitForSize = false)
        old?.let {
            Thread({ runCatching { it.terminate() } }, "nocap-terminate").apply { isDaemon = true }.start()
        }
    }

    /** End the session by terminating its backend. */
    fun disconnect() {
        backend?.let {
            Thread({ runCatching { it.terminate() } }, "nocap-terminate").apply { isDaemon = true }.start()
        }
    }

    /** Show [text] in the terminal without it ever reaching the backend's stdin. */
    fun print(text: String) {
        if (text.isNotEmpty() && !closed) chunks.put(text)
    }

    /** Start (or restart) the session, abandoning any previous generation. */
    private fun launch(waitForSize: Boolean) {
        val gen = synchronized(lock) {
            if (closed) return
            pendingInput.clear()
            statusState.value = TabStatus.STARTING
            // Bumping this fences off the old session: its reader thread can still
            // be draining, and nothing it produces may reach the screen or be
            // mistaken for the new session's output.
            ++generation
        }

        Thread({ pump(gen, waitForSize) }, "nocap-session-$name").apply { isDaemon = true }.start()
    }

    private fun isCurrent(gen: Int) = !closed && generation == gen

    /** Queue output, but only if its session is still the one on screen. */
    private fun emit(gen: Int, text: String) {
        if (isCurrent(gen) && text.isNotEmpty()) {
            chunks.put(text)
            onOutput?.invoke()
        }
    }

    /** Append the non-blank lines of [text], stripped of escape sequences, to [log]. */
    private fun addLog(text: String) {
        val clean = ANSI.replace(text, "")
            .lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (clean.isNotEmpty()) {
            logState.update { (it + clean).takeLast(MAX_LOG_LINES) }
        }
    }

    /** Queue a terminal mode reset for [read] to expand, if [gen] is still current. */
    private fun resetModes(gen: Int) {
        if (!isCurrent(gen)) return
        chunks.put(RESET_MODES)
    }

    /** Reader/writer thread body for one session generation. */
    private fun pump(gen: Int, waitForSize: Boolean) {
        // A restart follows whatever the previous session left on screen. The very
        // first session has nothing behind it, so resetting there would only add noise.
        if (gen > 1) resetModes(gen)

        // The first resize carries the real size; starting before it makes the
        // remote shell draw a frame at 80x24 and then redraw over it. Resumes
        // early if it never arrives.
        if (waitForSize) sized.await(SIZE_WAIT_MS, TimeUnit.MILLISECONDS)

        val session = try {
            factory()
        } catch (e: Exception) {
            fail(gen, e)
            return
        }
        val tracked = synchronized(lock) {
            // Dropped while it was starting: clean up and stay gone. NOT fail()
            // - a deliberately-closed or replaced session has no business
            // leaving an error message behind.
            if (!isCurrent(gen)) {
                runCatching { session.close() }
                null
            } else {
                backend = session
                session
            }
        } ?: return

        try {
            tracked.start(
                columns,
                rows
            ) { text ->
                if (isCurrent(gen)) {
                    emit(gen, text)
                    addLog(text)
                }
            }
        } catch (e: Exception) {
            runCatching { tracked.close() }
            fail(gen, e)
            return
        }

        // Replay what was typed while this session was starting, then the size a
        // resize that landed after start() would otherwise lose - but STILL under
        // the lock, and still only if nothing has since dropped the session.
        // Writing to a session the user already abandoned is at best invisible
        // and at worst a password landing in a shell the UI stopped tracking.
        synchronized(lock) {
            if (!isCurrent(gen)) {
                runCatching { tracked.close() }
                return
            }
            statusState.value = TabStatus.RUNNING
            runCatching { tracked.resize(columns, rows) }
            try {
                tracked.outputStream.run {
                    pendingInput.forEach { write(it) }
                    flush()
                }
            } catch (e: IOException) {
                Log.w(TAG, "Cannot send typed-ahead input", e)
            }
            pendingInput.clear()
        }

        // A tunnel-only session has no shell output of its own; note that it is up
        // instead of leaving it silent.
        if (tracked is SshBackend && tracked.tunnelOnly) {
            addLog("Connected")
        }
        val out = tracked.inputStream.reader(Charsets.UTF_8)
        val buffer = CharArray(BUFFER_SIZE)
        while (isCurrent(gen)) {
            val count = try {
                out.read(buffer)
            } catch (e: IOException) {
                // The stream closed under us (tab closed, or restart()). That is
                // this generation ending.
                break
            }
            if (count < 0) break
            emit(gen, String(buffer, 0, count))
        }

        val exit = runCatching { tracked.waitFor() }.getOrDefault(-1)
        // Read before cleanup: the post-exit handling below only applies while
        // this generation is still current.
        val stillCurrent = isCurrent(gen)
        if (stillCurrent) {
            // Reset modes before the exit line so it is shown on a restored terminal.
            resetModes(gen)
            val line = tracked.describeExit(exit)
            emit(gen, line)
            addLog(line)
            exitStatus = exit
            // Written under the lock, conditioned on still being current: without
            // this a stale pump racing a restart() could overwrite the NEW
            // session's STARTING/RUNNING with its ENDED, and a live shell would
            // forever be rendered dead.
            synchronized(lock) {
                if (isCurrent(gen)) statusState.value = TabStatus.ENDED
            }
        }
        runCatching { tracked.close() }
        if (stillCurrent) onEnded?.invoke(exit)
    }

    /** The session never got off the ground. Leave an in-band retry hint for the user. */
    private fun fail(gen: Int, error: Exception) {
        if (!isCurrent(gen)) return
        val cancelled = error is ConnectionCancelledException
        val message = if (cancelled) "Cancelled" else error.message ?: error.javaClass.simpleName
        if (!cancelled) Log.w(TAG, "$name failed to start", error)
        // One line, two uses: the terminal shows the retry hint, the status bar
        // shows the error.
        val hint = "$message\u001B[0m\r\n\u001B[2m[press Enter to try again]\u001B[0m\r\n"
        emit(gen, hint)
        addLog(message)
        synchronized(lock) {
            if (isCurrent(gen)) {
                // A dead tab restarts from Enter, not from whatever queued up.
                pendingInput.clear()
                statusState.value = TabStatus.FAILED
            }
        }
    }

    /** Blocking read for JediTerm; only ever called from TerminalStarter's reader thread. */
    override fun read(buf: CharArray, offset: Int, length: Int): Int {
        while (position >= current.length) {
            val next = try {
                chunks.take()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                throw InterruptedIOException()
            }
            when {
                // Re-queue so every later read also ends rather than blocking
                // forever after the tab is closed.
                next === EOF -> {
                    chunks.put(EOF)
                    return -1
                }
                // The mode reset is decided here, when it is read, so it can take the
                // alternate screen state at that moment into account.
                next === RESET_MODES -> {
                    val alt = if (isAlternateScreen?.invoke() == true) LEAVE_ALTERNATE_SCREEN else ""
                    current = alt + MODE_RESET
                    position = 0
                }
                else -> {
                    current = next as String
                    position = 0
                }
            }
        }
        val count = minOf(length, current.length - position)
        current.toCharArray(buf, offset, position, position + count)
        position += count
        return count
    }

    /**
     * Keystrokes and pastes arrive here from the UI thread. While the session is
     * starting they are buffered; once it runs they go straight to the backend.
     */
    override fun write(bytes: ByteArray) {
        val target = synchronized(lock) {
            when (statusState.value) {
                TabStatus.STARTING -> {
                    if (pendingInput.size < MAX_PENDING_WRITES) pendingInput += bytes.copyOf()
                    return
                }
                TabStatus.RUNNING -> backend ?: return
                // Dead sessions are revived by Enter and only by Enter; any other
                // input is dropped.
                TabStatus.ENDED, TabStatus.FAILED -> {
                    if (bytes.none { it == CR || it == LF }) return
                    restart()
                    return
                }
            }
        }
        // The backend may be closing underneath; a failed write is dropped.
        try {
            target.outputStream.run {
                write(bytes)
                flush()
            }
        } catch (_: IOException) {
        }
    }

    override fun write(string: String) = write(string.toByteArray())

    override fun isConnected(): Boolean = !closed

    override fun resize(termSize: TermSize) {
        columns = termSize.columns
        rows = termSize.rows
        sized.countDown()
        backend?.let { runCatching { it.resize(termSize.columns, termSize.rows) } }
    }

    override fun getResizeStrategy(): TtyConnectorResizeStrategy =
        if (postponeResize) TtyConnectorResizeStrategy.POSTPONED
        else TtyConnectorResizeStrategy.IMMEDIATE

    override fun waitFor(): Int {
        closedLatch.await()
        return exitStatus ?: 0
    }

    override fun ready(): Boolean = position < current.length || chunks.isNotEmpty()

    /** Tears down the session for good; it will not restart. */
    override fun close() {
        // Claim the close AND take the backend under one lock, so a concurrent
        // restart() sees a closed connector and no launch() can publish a new
        // backend after this point.
        val tracked = synchronized(lock) {
            if (closed) return
            closed = true
            // Fence the pump too, so nothing the dying session produces is shown.
            ++generation
            pendingInput.clear()
            backend.also { this.backend = null }
        }
        chunks.put(EOF)
        closedLatch.countDown()
        tracked?.let {
            Thread({
                runCatching { it.terminate() }
                runCatching { it.close() }
            }, "nocap-close-$name").apply { isDaemon = true }.start()
        }
    }

    private companion object {
        const val TAG = "SessionConnector"
        const val CR = '\r'.code.toByte()
        const val LF = '\n'.code.toByte()

        /** Pushed in-band onto the output after a session ends, in place of [RESET_MODES]. */
        const val MODE_RESET =
            "\u001B[0m\u001B[?25h\u001B[?1l\u001B>\u001B[?2004l\u001B[?1000l\u001B[?1002l\u001B[?1003l\u001B[?1006l"

        /** Prepended only while a full-screen TUI owns the screen. */
        const val LEAVE_ALTERNATE_SCREEN = "\u001B[?1049l"

        /** Queued as its own chunk: [read] swaps it for a runtime decision. */
        val RESET_MODES = Any()
        val EOF = Any()

        /** How long the pump waits for the first real resize before starting. */
        const val SIZE_WAIT_MS = 1500L

        /** Size of the buffer the pump reads backend output through. */
        const val BUFFER_SIZE = 8192

        /**
         * Keystrokes are small and bounded in practice; the cap is a backstop
         * against a UI bug rather than behaviour anyone should depend on.
         */
        const val MAX_PENDING_WRITES = 512

        /** Enough to read what just went wrong, small enough to hold on to. */
        const val MAX_LOG_LINES = 200

        val ANSI = Regex("""\x1B(?:\[[0-?]*[ -/]*[@-~]|\][^\x07\x1B]*(?:\x07|\x1B\\)|[()#][0-9A-Za-z]|[@-_=>78])""")
    }
}
