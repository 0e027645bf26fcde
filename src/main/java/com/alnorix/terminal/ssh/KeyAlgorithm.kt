/*
 * Key choices that pair a display label with a JSch KeyPair type and a bit size; the ECDSA entries
 * share one type and differ only in size.
 */
package com.alnorix.terminal.ssh

import com.jcraft.jsch.KeyPair

enum class KeyAlgorithm(val label: String, internal val jschType: Int, internal val bits: Int) {
    ED25519("Ed25519 (recommended)", KeyPair.ED25519, 256),
    ECDSA_256("ECDSA P-256", KeyPair.ECDSA, 256),
    ECDSA_384("ECDSA P-384", KeyPair.ECDSA, 384),
    ECDSA_521("ECDSA P-521", KeyPair.ECDSA, 521),
    RSA_3072("RSA 3072", KeyPair.RSA, 3072),
    RSA_4096("RSA 4096", KeyPair.RSA, 4096),
}
