/*
 * Holds one keyboard-interactive prompt field: a label and an echo flag.
 */
package com.alnorix.terminal.ssh

data class PromptField(val label: String, val echo: Boolean)
