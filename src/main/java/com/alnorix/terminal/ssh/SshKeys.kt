package com.alnorix.terminal.ssh

import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

/**
 * Key generation and import.
 */
object SshKeys {

    fun generate(algorithm: KeyAlgorithm, comment: String, passphrase: String?): KeyMaterial {
        val pair = KeyPair.genKeyPair(JSch(), algorithm.jschType, algorithm.bits)
        try {
            val out = ByteArrayOutputStream()
            // An empty passphrase writes the key unencrypted.
            pair.writeOpenSSHv1PrivateKey(out, passphrase?.takeIf { it.isNotEmpty() }?.encodeToByteArray())
            val blob = pair.publicKeyBlob
            return KeyMaterial(out.toByteArray(), keyTypeOf(blob), publicKeyLine(blob, comment), fingerprint(blob))
        } finally {
            // Runs even when writing the key throws.
            pair.dispose()
        }
    }

    /**
     * @throws PassphraseRequiredException if the key is encrypted and
     * [passphrase] is null or empty — so the caller can ask rather than guess.
     * @throws InvalidKeyException for a wrong passphrase or an unparseable key.
     */
    fun parse(privateKey: ByteArray, passphrase: String?, comment: String): KeyMaterial {
        val pair = try {
            // No separate public key is given, so it is derived from the private key.
            KeyPair.load(JSch(), privateKey, null)
        } catch (e: JSchException) {
            throw InvalidKeyException("Not a supported private key (OpenSSH, PEM or PuTTY): ${e.message}")
        }
        try {
            if (pair.isEncrypted) {
                // Checked before any decrypt attempt, so the caller can prompt instead of getting
                // "Wrong passphrase".
                if (passphrase.isNullOrEmpty()) throw PassphraseRequiredException()
                // decrypt returns false rather than throwing on a wrong passphrase.
                if (!pair.decrypt(passphrase.encodeToByteArray())) throw InvalidKeyException("Wrong passphrase")
            }
            val blob = pair.publicKeyBlob ?: throw InvalidKeyException("Cannot derive the public key")
            // The original bytes are kept as given, so an encrypted key stays encrypted.
            return KeyMaterial(privateKey, keyTypeOf(blob), publicKeyLine(blob, comment), fingerprint(blob))
        } finally {
            pair.dispose()
        }
    }

    /** SHA-256 fingerprint in OpenSSH's `SHA256:` form. */
    fun fingerprint(blob: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(blob)
        // A 32-byte digest encodes to 43 characters without padding.
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
    }

    /** Reads the algorithm name that prefixes every public key blob. */
    fun keyTypeOf(blob: ByteArray): String {
        val buf = ByteBuffer.wrap(blob)
        if (buf.remaining() < 4) return "unknown"
        // This is a big-endian four-byte length. A blob starting 00 00 00 0b yields the next 11
        // bytes, for example "ssh-ed25519". A zero, negative or overlong length yields "unknown".
        val length = buf.int
        return if (length in 1..buf.remaining()) String(blob, 4, length, Charsets.US_ASCII) else "unknown"
    }

    fun publicKeyLine(blob: ByteArray, comment: String): String =
        listOf(keyTypeOf(blob), Base64.getEncoder().encodeToString(blob), comment.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" ")
}
