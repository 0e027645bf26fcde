package com.alnorix.terminal.data

/**
 * Turns secrets into opaque ciphertext strings and back.
 */
interface SecretCipher {
    fun encrypt(plain: ByteArray): String

    fun decrypt(encoded: String): ByteArray

    fun encryptString(plain: String): String = encrypt(plain.encodeToByteArray())

    /**
     * Both string helpers use UTF-8, so they round-trip each other.
     */
    fun decryptString(encoded: String): String = decrypt(encoded).decodeToString()
}
