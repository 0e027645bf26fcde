package com.alnorix.terminal.ui.keys

/**
 * An imported private key that has not been saved yet.
 *
 * [wrongPassphrase] marks that the passphrase given for it was rejected.
 */
internal class PendingImport(
    val name: String,
    val privateKey: ByteArray,
    val wrongPassphrase: Boolean = false,
)
