package com.alnorix.terminal.ui.settings

import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.writeAtomically
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The app lock PIN, kept in the data folder as `<b64salt>:<b64hash>` (PBKDF2-SHA256 over a random
 * salt); the PIN itself is never written.
 */
class PinStore(dirs: AppDirs) {
    private val file = File(dirs.data, "app-lock.pin")

    fun isSet(): Boolean = file.isFile

    fun set(pin: CharArray) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val b64 = Base64.getEncoder()
        file.writeAtomically("${b64.encodeToString(salt)}:${b64.encodeToString(hash(pin, salt))}".toByteArray())
    }

    /** False when no PIN is stored or the stored one cannot be read. */
    fun check(pin: CharArray): Boolean {
        val parts = runCatching { file.readText().trim().split(':') }.getOrNull() ?: return false
        if (parts.size != 2) return false
        val b64 = Base64.getDecoder()
        return MessageDigest.isEqual(b64.decode(parts[1]), hash(pin, b64.decode(parts[0])))
    }

    fun clear() {
        file.delete()
    }

    private fun hash(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private companion object {
        const val ITERATIONS = 120_000
    }
}
