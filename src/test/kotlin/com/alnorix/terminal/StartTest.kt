/*
 * Tests two start-up guards. A lock on the data folder lets only one holder in until that holder
 * closes it. A crash log sends uncaught exceptions from any thread, and anything printed to
 * stderr, into logs/app.log under the data folder.
 */
package com.alnorix.terminal

import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.CrashLog
import com.alnorix.terminal.data.InstanceLock
import java.io.File
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StartTest {
    @TempDir
    lateinit var root: File

    @Test
    fun aSecondStartOnTheSameDataFolderIsRefusedWhileTheFirstRuns() {
        val first = InstanceLock.tryAcquire(root)
        assertNotNull(first)
        assertNull(InstanceLock.tryAcquire(root))
        first!!.close()
        // Once the first lock is closed the folder can be locked again; this one is closed at once
        // so the temp folder can be deleted.
        InstanceLock.tryAcquire(root)!!.close()
    }

    @Test
    fun uncaughtExceptionsAndStderrLandInTheLog() {
        val err = System.err
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            val dirs = AppDirs(root)
            CrashLog.install(dirs)
            val thread = Thread({ throw IllegalStateException("boom in worker") }, "worker")
            thread.start()
            // The default handler runs on the dying worker thread, so after join the exception has
            // been handled before the log is read.
            thread.join()
            System.err.println("written to stderr")
            val log = File(root, "logs/app.log").readText()
            assertTrue("Uncaught exception in thread worker" in log, log)
            assertTrue("boom in worker" in log, log)
            assertTrue("written to stderr" in log, log)
        } finally {
            // CrashLog.install changes System.err and the default uncaught-exception handler for
            // the whole JVM, so both are put back even if an assertion fails.
            System.setErr(err)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
