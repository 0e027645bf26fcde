/*
 * Moves stored data between machines: collect decrypts each stored secret with the local
 * SecretCipher into a name-keyed map and blanks the encrypted fields, encrypt seals those contents
 * under a passphrase, decrypt opens them, and restore re-encrypts the map with the receiving
 * machine's cipher into the records the names point to. Secret names follow "kind/id/field", so
 * collect and restore must build identical names.
 */
package com.alnorix.terminal.data

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase-protected export/import: PBKDF2-HMAC-SHA256 (210,000 iterations,
 * 16-byte salt) → AES-256-GCM, with the magic `NOCAPBK1` mixed in as
 * authenticated data, over a JSON [BackupContents] whose secrets are held in
 * plaintext.
 */
object Backup {

    /**
     * Collect everything portable into plaintext [BackupContents]. Secrets that
     * can't be decrypted on this machine are left out of the backup and
     * reported through [onUnreadable] so the caller can say so.
     */
    fun collect(
        hosts: List<Host>,
        identities: List<Identity>,
        keys: List<SshKey>,
        snippets: List<Snippet>,
        knownHosts: List<KnownHost>,
        settings: AppSettings,
        cipher: SecretCipher,
        onUnreadable: (String) -> Unit = {},
    ): BackupContents {
        // Insertion order is kept, so secrets serialize in the order records are visited.
        val secrets = LinkedHashMap<String, String>()
        // A null field means nothing is stored and is skipped silently; any exception while
        // decrypting drops only that secret and reports its name, so one bad entry does not abort
        // the backup.
        fun keep(name: String, encrypted: String?) {
            if (encrypted == null) return
            try {
                secrets[name] = cipher.decryptString(encrypted)
            } catch (e: Exception) {
                onUnreadable(name)
            }
        }

        // The proxy password is filed under the owning host's id.
        hosts.forEach { keep("host/${it.id}/password", it.encryptedPassword); keep("host/${it.id}/proxy-password", it.proxy?.encryptedPassword) }
        identities.forEach { keep("identity/${it.id}/password", it.encryptedPassword) }
        keys.forEach {
            keep("key/${it.id}/private", it.encryptedPrivateKey)
            keep("key/${it.id}/passphrase", it.encryptedPassphrase)
        }

        // Private keys are blanked to an empty string rather than null, which is why restore must
        // drop any key whose private secret is absent.
        return BackupContents(
            hosts = hosts.map { it.copy(encryptedPassword = null, proxy = it.proxy?.copy(encryptedPassword = null)) },
            identities = identities.map { it.copy(encryptedPassword = null) },
            keys = keys.map { it.copy(encryptedPrivateKey = "", encryptedPassphrase = null) },
            snippets = snippets,
            knownHosts = knownHosts,
            settings = settings,
            secrets = secrets,
        )
    }

    /** Re-encrypt a decrypted backup for this machine's store. Keys whose private key didn't come back are dropped. */
    fun restore(contents: BackupContents, cipher: SecretCipher): BackupContents {
        // Yields null when the name is absent, so a record exported without a secret comes back
        // without one.
        fun secret(name: String) = contents.secrets[name]?.let { cipher.encryptString(it) }

        val hosts = contents.hosts.map {
            it.copy(
                encryptedPassword = secret("host/${it.id}/password"),
                proxy = it.proxy?.copy(encryptedPassword = secret("host/${it.id}/proxy-password")),
            )
        }
        val identities = contents.identities.map { it.copy(encryptedPassword = secret("identity/${it.id}/password")) }
        val keys = contents.keys.mapNotNull {
            val priv = secret("key/${it.id}/private") ?: return@mapNotNull null
            it.copy(encryptedPrivateKey = priv, encryptedPassphrase = secret("key/${it.id}/passphrase"))
        }
        // The plaintext map is emptied so it does not travel on in the restored contents.
        return contents.copy(hosts = hosts, identities = identities, keys = keys, secrets = emptyMap())
    }

    // ──────── container (PBKDF2 → AES-GCM) ────────

    private val MAGIC = "NOCAPBK1".encodeToByteArray()
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val ITERATIONS = 210_000
    private val random = SecureRandom()

    /**
     * A fresh salt and IV each call make repeated exports of the same contents differ. Layout is
     * magic (8) + salt (16) + IV (12) = 36 header bytes, then the ciphertext with a 16-byte tag,
     * e.g. 1,000 bytes of JSON give 1,052 bytes.
     */
    fun encrypt(contents: BackupContents, password: CharArray): ByteArray {
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val key = deriveKey(password, salt)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The magic is authenticated but left in clear, so changing it makes decryption fail.
        cipher.updateAAD(MAGIC)
        val json = StoreJson.encodeToString(BackupContents.serializer(), contents).encodeToByteArray()
        return MAGIC + salt + iv + cipher.doFinal(json)
    }

    fun decrypt(data: ByteArray, password: CharArray): BackupContents {
        val header = MAGIC.size + SALT_BYTES + IV_BYTES
        // Input of 36 bytes or fewer, or lacking the magic, is reported exactly like a wrong
        // passphrase.
        if (data.size <= header || !data.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw WrongPasswordException()
        }
        val salt = data.copyOfRange(MAGIC.size, MAGIC.size + SALT_BYTES)
        val iv = data.copyOfRange(MAGIC.size + SALT_BYTES, header)
        val json: ByteArray = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The key is rederived from the stored salt; a wrong passphrase yields a different key
            // and the tag check in doFinal throws.
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(128, iv))
            cipher.updateAAD(MAGIC)
            // Only the bytes after the 36-byte header are decrypted.
            cipher.doFinal(data, header, data.size - header)
        } catch (e: GeneralSecurityException) {
            throw WrongPasswordException()
        }
        return StoreJson.decodeFromString(BackupContents.serializer(), json.decodeToString())
    }

    private fun deriveKey(password: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        try {
            val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(keyBytes, "AES")
        } finally {
            spec.clearPassword() // scrub the password copy PBEKeySpec holds
        }
    }
}
