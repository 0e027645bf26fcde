/*
 * Tests SessionConnector with a Fake backend whose output comes from a Feed queue that the test
 * fills, and a Screen thread that reads the connector as the terminal would. The tests cover input
 * typed ahead while a slow factory runs, restart on Enter after a failed or ended session, and a
 * replaced backend whose output must never reach the screen while the restart resets the screen
 * modes. The connector works on its own threads, so the tests poll with waitUntil instead of
 * asserting at once.
 */
package com.alnorix.terminal.terminal

import com.alnorix.terminal.backend.TerminalBackend
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the tabs rest on, with a scripted backend behind the connector. */
class SessionConnectorTest {

    /** Output the test feeds in byte by byte; -1 ends it. */
    private class Feed : InputStream() {
        val queue = LinkedBlockingQueue<Int>()
        /**
         * Masks each signed byte to the range 0 to 255, so only the end marker is ever negative.
         */
        fun send(text: String) = text.toByteArray().forEach { queue.put(it.toInt() and 0xFF) }
        fun end() = queue.put(-1)
        /** A reader is waiting for output. */
        @Volatile var waiting = false
        override fun read(): Int {
            waiting = true
            // Puts the -1 back after taking it, so every later read also sees end of stream
            // instead of blocking.
            return queue.take().also { waiting = false; if (it < 0) queue.put(-1) }
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val first = read()
            if (first < 0) return -1
            b[off] = first.toByte()
            var n = 1
            // Only the first byte blocks. After it, the loop takes whatever is already queued up
            // to len and stops before the end marker, which stays in the queue for the next call
            // to return as -1.
            while (n < len && (queue.peek() ?: -1) >= 0) b[off + n++] = queue.take().toByte()
            return n
        }
    }

    private class Fake(val exit: Int = 0) : TerminalBackend {
        val feed = Feed()
        val typed = ByteArrayOutputStream()
        override val inputStream: InputStream get() = feed
        override val outputStream get() = typed
        override fun start(columns: Int, rows: Int, status: TerminalBackend.StatusSink) {}
        override fun resize(columns: Int, rows: Int) {}
        /**
         * The code the connector reports once the feed ends; it is 3 in the restart test.
         */
        override fun waitFor() = exit
        override fun terminate() {}
        override fun close() {}
        /**
         * Wraps the code in dim-text escape sequences, so the test can check that the log keeps
         * only the bracketed text.
         */
        override fun describeExit(exitStatus: Int) = "\r\n\u001B[2m[exit $exitStatus]\u001B[0m\r\n"
    }

    /** Collects what the connector hands the terminal, as JediTerm's reader would. */
    private class Screen(connector: SessionConnector) {
        val text = StringBuffer()
        init {
            Thread {
                val buf = CharArray(1024)
                while (true) {
                    // Reads until the connector returns -1. The thread is a daemon, so a test that
                    // never ends the stream does not keep the JVM alive.
                    val n = connector.read(buf, 0, buf.size)
                    if (n < 0) break
                    text.append(buf, 0, n)
                }
            }.apply { isDaemon = true }.start()
        }
    }

    private fun waitUntil(what: String, check: () -> Boolean) {
        // Polls every 10 ms for up to five seconds, then fails with the name of what it waited
        // for.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!check()) {
            if (System.nanoTime() > end) throw AssertionError("timed out: $what")
            Thread.sleep(10)
        }
    }

    @Test
    fun `input typed while the session starts is replayed once it runs`() {
        val backend = Fake()
        val gate = CountDownLatch(1)
        // The factory blocks on the latch, which holds the connector in STARTING while the write
        // below is made.
        val connector = SessionConnector("t", { backend.also { gate.await() } })
        connector.start(waitForSize = false)
        connector.write("ls\r")
        assertEquals(TabStatus.STARTING, connector.status.value)
        gate.countDown()
        waitUntil("running") { connector.status.value == TabStatus.RUNNING }
        // Taken after the replay, under the same lock: the typed-ahead text comes first.
        connector.write("pwd")
        assertEquals("ls\rpwd", backend.typed.toString())
        connector.close()
    }

    @Test
    fun `a failed or ended session restarts on Enter and drops other keys`() {
        val backends = ArrayList<Fake>()
        var calls = 0
        val connector = SessionConnector("t", {
            // The first factory call throws, which leaves the tab FAILED with the exception
            // message as the last log line. Later calls succeed and end with exit code 3.
            if (++calls == 1) throw IOException("no route")
            Fake(exit = 3).also { backends += it }
        })
        val screen = Screen(connector)
        connector.start(waitForSize = false)
        waitUntil("failed") { connector.status.value == TabStatus.FAILED }
        waitUntil("retry hint") { screen.text.contains("[press Enter to try again]") }
        assertEquals("no route", connector.log.value.last())

        connector.write("x")
        // A key other than Enter must change nothing, and no event marks that, so a fixed pause
        // stands in for waiting.
        Thread.sleep(100)
        assertEquals(TabStatus.FAILED, connector.status.value)
        assertEquals(0, backends.size)

        connector.write("\r")
        waitUntil("running") { connector.status.value == TabStatus.RUNNING }
        backends.last().feed.end()
        waitUntil("ended") { connector.status.value == TabStatus.ENDED }
        assertEquals(3, connector.exitStatus)
        // The exit line reaches the log without its escape sequences.
        assertEquals("[exit 3]", connector.log.value.last())

        connector.write("q")
        Thread.sleep(100)
        assertEquals(TabStatus.ENDED, connector.status.value)
        connector.write("\r")
        waitUntil("restarted") { backends.size == 2 && connector.status.value == TabStatus.RUNNING }
        // Neither the dropped key nor the Enter reaches the new shell, and the log no longer tells of the exit.
        assertEquals("", backends.last().typed.toString())
        assertEquals("Restarted", connector.log.value.last())
        connector.close()
    }

    @Test
    fun `a replaced session's output is dropped and its modes reset`() {
        val backends = ArrayList<Fake>()
        val connector = SessionConnector("t", { Fake().also { backends += it } })
        val screen = Screen(connector)
        // Makes the connector see the terminal as being on the alternate screen, which is the
        // state the restart must leave.
        connector.isAlternateScreen = { true }
        connector.start(waitForSize = false)
        waitUntil("running") { connector.status.value == TabStatus.RUNNING }
        backends[0].feed.send("first\r\n")
        // Waiting until the reader blocks on the first feed again puts it in the middle of a read
        // when the restart comes. That way the STALE bytes arrive on the old backend's pending
        // read.
        waitUntil("first output") { screen.text.contains("first") && backends[0].feed.waiting }

        connector.restart()
        backends[0].feed.send("STALE")
        // The old queue shrinking proves the stale bytes were read from it, so their absence on
        // screen means they were dropped, not left unread.
        waitUntil("stale output read") { backends[0].feed.queue.size < "STALE".length }
        waitUntil("second session") { backends.size == 2 && connector.status.value == TabStatus.RUNNING }
        backends[1].feed.send("fresh")
        waitUntil("fresh output") { screen.text.contains("fresh") }

        assertFalse(screen.text.contains("STALE"))
        // The restart left the alternate screen and turned bracketed paste off before the new output.
        val before = screen.text.toString().substringBefore("fresh").substringAfter("first")
        assertTrue(before.contains("\u001B[?1049l"), before)
        assertTrue(before.contains("\u001B[?2004l"), before)
        connector.close()
    }
}
