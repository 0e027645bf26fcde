package com.alnorix.terminal.ssh

/** A private key with its type, public key and fingerprint. */
class KeyMaterial(
    val privateKey: ByteArray,
    val type: String,
    val publicKey: String,
    val fingerprint: String,
)
