package com.alnorix.terminal

/**
 * Session launcher that keeps the interface defaults for every member.
 */
object NoOpSessionLauncher : SessionLauncher
