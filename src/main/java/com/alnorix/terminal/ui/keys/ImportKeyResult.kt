/*
 * Parses private key bytes into key material, wrapping any thrown exception in a failed Result.
 */
package com.alnorix.terminal.ui.keys

import com.alnorix.terminal.ssh.KeyMaterial
import com.alnorix.terminal.ssh.SshKeys

internal suspend fun importKeyResult(
    privateKey: ByteArray,
    passphrase: String?,
    name: String,
): Result<KeyMaterial> = runCatching { SshKeys.parse(privateKey, passphrase, name) }
