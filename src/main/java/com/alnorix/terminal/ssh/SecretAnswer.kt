/*
 * Immutable pairing of a secret string with a boolean remember flag.
 */
package com.alnorix.terminal.ssh

data class SecretAnswer(
    val value: String,
    val remember: Boolean,
)
