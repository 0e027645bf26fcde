/*
 * Links imported hosts that name an identity file but have no key to a stored key. Each path is
 * parsed once and cached in keyForPath. A key whose fingerprint is already known is reused;
 * otherwise it is encrypted and saved. Both maps and protectedKeys are updated in place for the
 * caller.
 */
package com.alnorix.terminal.ui.hosts

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.SshConfigImporter
import com.alnorix.terminal.data.SshKey
import com.alnorix.terminal.ssh.PassphraseRequiredException
import com.alnorix.terminal.ssh.SshKeys
import java.io.File

internal suspend fun resolveImportedHosts(imported: SshConfigImporter.Result, keyForPath: MutableMap<String, String?>, byFingerprint: MutableMap<String, SshKey>, container: AppContainer, protectedKeys: MutableList<String>): List<Host> {
    return imported.hosts.map { host ->
        val path = imported.identityFiles[host.id]
        if (path != null && host.keyId == null) {
            var keyId = keyForPath[path]
            // Membership, not null, decides this: a path cached as null after failing is not
            // retried.
            if (path !in keyForPath) {
                val name = File(path).name
                keyId = runCatching {
                    val material = SshKeys.parse(File(path).readBytes(), null, name)
                    var key = byFingerprint[material.fingerprint]
                    if (key == null) {
                        val newKey = SshKey(name = name, type = material.type, publicKey = material.publicKey, fingerprint = material.fingerprint, encryptedPrivateKey = container.secrets.encrypt(material.privateKey))
                        container.keys.save(newKey)
                        byFingerprint[material.fingerprint] = newKey
                        key = newKey
                    }
                    key.id
                }.getOrElse { e ->
                    if (e is PassphraseRequiredException) protectedKeys.add(name)
                    null
                }
                keyForPath[path] = keyId
            }
            if (keyId != null) host.copy(keyId = keyId) else host
        } else host
    }
}
