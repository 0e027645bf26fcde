package com.alnorix.terminal

/**
 * Desktop logger that writes to stderr.
 *
 * Redaction of key material in messages is the caller's responsibility;
 * this logs whatever it is given.
 */
object Log {
    fun e(tag: String, message: String, error: Throwable? = null) = print("E", tag, message, error)
    fun w(tag: String, message: String, error: Throwable? = null) = print("W", tag, message, error)
    /**
     * Info messages carry no throwable.
     */
    fun i(tag: String, message: String) = print("I", tag, message, null)

    private fun print(level: String, tag: String, message: String, error: Throwable?) {
        System.err.println("$level/$tag: $message")
        // The stack trace goes to stderr after the message line.
        error?.printStackTrace()
    }
}
