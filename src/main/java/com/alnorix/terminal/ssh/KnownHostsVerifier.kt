/*
 * Implements JSch's HostKeyRepository on top of the app's KnownHostRepository. check matches an
 * offered key against the host's stored entries by type and Base64 text. On a mismatch it asks the
 * user through PromptBroker and stores accepted keys with their fingerprint. The other overrides
 * convert between stored KnownHost entries and JSch HostKey objects.
 */
package com.alnorix.terminal.ssh

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import com.alnorix.terminal.data.KnownHost
import com.alnorix.terminal.data.KnownHostRepository
import java.util.Base64

/**
 * Host-key verification backed by the app's own store, prompting through
 * [PromptBroker] on first contact and on key changes (TOFU).
 */
class KnownHostsVerifier(
    private val repository: KnownHostRepository,
    private val prompts: PromptBroker,
    private val owner: Any,
) : HostKeyRepository {

    override fun check(host: String, key: ByteArray): Int {
        val type = SshKeys.keyTypeOf(key)
        val encoded = Base64.getEncoder().encodeToString(key)
        val fingerprint = SshKeys.fingerprint(key)
        val stored = repository.find(host)

        // An exact match on type and key needs no prompt; a host can have several stored entries
        // of different types.
        if (stored.any { it.keyType == type && it.key == encoded }) {
            return HostKeyRepository.OK
        }

        // Only a stored key of the same type counts as a change: if the host only has a key of
        // some other type, the unknown-host prompt is shown with an extra note instead of the
        // warning.
        val existingOfType = stored.firstOrNull { it.keyType == type }
        val accepted = if (existingOfType == null) {
            val message = buildString {
                append("The authenticity of $host can't be established.\n\n")
                append("$type key fingerprint:\n$fingerprint\n\n")
                if (stored.isNotEmpty()) {
                    append("A key of another type is already trusted for this host.\n\n")
                }
                append("Trust this host and continue connecting?")
            }
            prompts.confirm(
                owner = owner,
                title = "Unknown host",
                message = message,
                confirmLabel = "Trust",
                dismissLabel = "Cancel",
            )
        } else {
            val message = buildString {
                append("The $type host key of $host is different from the one you trusted before. ")
                append("Someone could be eavesdropping on you (man-in-the-middle attack), or the server was reinstalled.\n\n")
                append("Trusted: ${existingOfType.fingerprint}\n")
                append("Offered: $fingerprint\n\n")
                append("Only accept the new key if you know why it changed.")
            }
            prompts.confirm(
                owner = owner,
                title = "Host key changed!",
                message = message,
                confirmLabel = "Accept new key",
                dismissLabel = "Disconnect",
                isWarning = true,
            )
        }

        // An accepted key is saved through trust before OK is returned. A refusal returns
        // NOT_INCLUDED for a host with no key of that type, or CHANGED when one existed.
        return if (accepted) {
            repository.trust(KnownHost(host, type, encoded, fingerprint))
            HostKeyRepository.OK
        } else if (existingOfType == null) {
            HostKeyRepository.NOT_INCLUDED
        } else {
            HostKeyRepository.CHANGED
        }
    }

    override fun add(hostkey: HostKey, ui: UserInfo?) {
        // hostkey.key is Base64 text; it is decoded only to get the type and fingerprint, and the
        // text itself is stored as is.
        val bytes = Base64.getDecoder().decode(hostkey.key)
        repository.trust(
            KnownHost(
                host = hostkey.host,
                keyType = SshKeys.keyTypeOf(bytes),
                key = hostkey.key,
                fingerprint = SshKeys.fingerprint(bytes),
            ),
        )
    }

    override fun remove(host: String, type: String?) = repository.remove(host, type)

    /**
     * The key argument is ignored, so removal works by host and type alone.
     */
    override fun remove(host: String, type: String?, key: ByteArray?) =
        repository.remove(host, type)

    override fun getKnownHostsRepositoryID() = "nocap-known-hosts"

    override fun getHostKey(): Array<HostKey> = toHostKeys(repository.knownHosts.value)

    /**
     * A null host or type matches any value, so passing both as null returns every entry.
     */
    override fun getHostKey(host: String?, type: String?): Array<HostKey> =
        toHostKeys(
            repository.knownHosts.value.filter {
                (host == null || it.host == host) && (type == null || it.keyType == type)
            },
        )

    /**
     * Entries whose key fails to decode or build a HostKey are dropped rather than failing the
     * whole lookup.
     */
    private fun toHostKeys(entries: List<KnownHost>): Array<HostKey> = entries
        .mapNotNull { entry ->
            runCatching { HostKey(entry.host, Base64.getDecoder().decode(entry.key)) }.getOrNull()
        }
        .toTypedArray()
}
