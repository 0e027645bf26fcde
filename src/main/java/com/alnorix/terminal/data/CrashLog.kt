package com.alnorix.terminal.data

import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.LocalDateTime

/**
 * Diagnostics log at <root>/logs/app.log, rolled over once it grows past MAX_BYTES.
 *
 * Everything here is best-effort: it must never throw or it would mask the
 * crash it is trying to record.
 */
object CrashLog {

    private const val MAX_BYTES = 1_000_000L

    /** The log that install() pointed stderr at, if any. */
    @Volatile
    private var stderrLog: File? = null

    fun file(dirs: AppDirs): File {
        val dir = File(dirs.root, "logs").apply { mkdirs() }
        return dir.resolve("app.log")
    }

    /** Append one message (and optional throwable); rolls the file past MAX_BYTES. */
    fun write(log: File, message: String, t: Throwable? = null) {
        try {
            // Checked before appending, so the file can exceed MAX_BYTES by one entry.
            if (log.length() > MAX_BYTES) {
                // stderr holds the file open, which blocks the rename on Windows and elsewhere
                // keeps writing into the old file; it is closed here and reopened on the new one.
                val redirected = log == stderrLog
                if (redirected) System.err.close()
                // Keep one previous file for context, drop anything older.
                val old = File(log.parentFile, "app.old.log")
                // Delete first, since renameTo can fail when the target already exists.
                old.delete()
                log.renameTo(old)
                if (redirected) System.setErr(PrintStream(FileOutputStream(log, true), true, "UTF-8"))
            }
            val stamp = LocalDateTime.now()
            log.appendText("[$stamp] $message\n${t?.stackTraceToString()?.plus("\n") ?: ""}")
        } catch (_: Throwable) {
            // self-diagnostics must never crash the app
        }
    }

    /** Records uncaught exceptions and any stderr output into the log file. */
    fun install(dirs: AppDirs) {
        val log = file(dirs)
        // Replaces any earlier default handler and never chains to it.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            write(log, "Uncaught exception in thread ${thread.name}", e)
        }
        try {
            // Append mode with autoflush, so stderr text lands between write() entries as it
            // happens.
            System.setErr(PrintStream(FileOutputStream(log, true), true, "UTF-8"))
            stderrLog = log
        } catch (_: Throwable) {
        }
    }
}
