package com.alnorix.terminal.terminal

/** Coarse session lifecycle state of a tab. */
enum class TabStatus { STARTING, RUNNING, ENDED, FAILED }
