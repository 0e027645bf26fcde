/*
 * Delegates to SshKeys.generate to create new key material for the chosen algorithm, comment and
 * optional passphrase.
 */
package com.alnorix.terminal.ui.keys

import com.alnorix.terminal.ssh.KeyAlgorithm
import com.alnorix.terminal.ssh.KeyMaterial
import com.alnorix.terminal.ssh.SshKeys

internal suspend fun generateKeyMaterial(
    algorithm: KeyAlgorithm,
    comment: String,
    passphrase: String?,
): KeyMaterial = SshKeys.generate(algorithm, comment, passphrase)
