/*
 * Encryption depends on the platform, and decryption depends on the ciphertext's prefix. On
 * Windows, new secrets take the DPAPI path, and the AES key file is only created if an
 * AES-prefixed value appears. On other platforms, the first use loads or creates the key file, and
 * that file must persist for stored values to stay readable.
 */
package com.alnorix.terminal.data

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts secrets at rest. On Windows uses DPAPI (CryptProtectData scoped to the
 * current user); elsewhere falls back to AES-GCM keyed by a key file under
 * [fallbackKeyDir] or [AppDirs.root]. Ciphertext is presented as `dpapi1:<base64>`
 * or `aes1:<b64iv>:<b64ct>`.
 */
class SecretBox(private val fallbackKeyDir: File? = null) : SecretCipher {
    /**
     * Fixed at construction. When it is false, encrypt never produces the DPAPI form, and decrypt
     * rejects that form.
     */
    private val useDpapi: Boolean = Platform.isWindows()

    /**
     * A 32-byte key (AES-256) is generated once and reused. The key is then read back from the
     * file, so new and existing keys follow the same path.
     */
    private val fallbackKey: SecretKeySpec by lazy {
        val dir = fallbackKeyDir ?: AppDirs.default().root
        val keyFile = File(dir, "secret.key")
        if (!keyFile.exists()) {
            val keyBytes = ByteArray(32)
            SecureRandom().nextBytes(keyBytes)
            keyFile.writeAtomically(keyBytes)
        }
        SecretKeySpec(keyFile.readBytes(), "AES")
    }

    override fun encrypt(plain: ByteArray): String =
        if (useDpapi) {
            // The same ENTROPY bytes must be passed to cryptUnprotectData, or decryption fails.
            val ciphertext = Crypt32Util.cryptProtectData(plain, ENTROPY, 0, "No Cap Terminal", null)
            DPAPI_PREFIX + Base64.getEncoder().encodeToString(ciphertext)
        } else {
            fallbackEncrypt(plain)
        }

    override fun decrypt(encoded: String): ByteArray =
        when {
            encoded.startsWith(DPAPI_PREFIX) -> {
                // Throws IllegalStateException for DPAPI values on non-Windows hosts.
                check(useDpapi) { "This secret was encrypted with Windows DPAPI" }
                Crypt32Util.cryptUnprotectData(
                    Base64.getDecoder().decode(encoded.removePrefix(DPAPI_PREFIX)), ENTROPY, 0, null
                )!!
            }
            encoded.startsWith(AES_PREFIX) -> fallbackDecrypt(encoded)
            else -> throw IllegalArgumentException("Unsupported secret format")
        }

    private fun fallbackEncrypt(plain: ByteArray): String {
        // No IV is supplied here, so the provider picks a fresh one on each call.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, fallbackKey)
        }
        val encoder = Base64.getEncoder()
        // Standard Base64 never contains ':', which keeps the three-field layout unambiguous.
        return AES_PREFIX + encoder.encodeToString(cipher.iv) + ":" +
            encoder.encodeToString(cipher.doFinal(plain))
    }

    private fun fallbackDecrypt(encoded: String): ByteArray {
        val parts = encoded.removePrefix(AES_PREFIX).split(':')
        // Missing or extra ':' separators are rejected before any decoding happens.
        require(parts.size == 2) { "Unsupported secret format" }
        val decoder = Base64.getDecoder()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // Part 0 is the stored IV, and the tag length is 128 bits.
            init(Cipher.DECRYPT_MODE, fallbackKey, GCMParameterSpec(128, decoder.decode(parts[0])))
        }
        return cipher.doFinal(decoder.decode(parts[1]))
    }

    /**
     * The prefixes and ENTROPY are part of the stored format. Changing them makes existing
     * ciphertexts undecodable.
     */
    private companion object {
        const val DPAPI_PREFIX = "dpapi1:"
        const val AES_PREFIX = "aes1:"
        val ENTROPY = "com.alnorix.terminal/secrets/v1".encodeToByteArray()
    }
}
