/*
 * Copies the key's public key text to the clipboard, then shows a confirmation message through the
 * container.
 */
package com.alnorix.terminal.ui.keys

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.SshKey
import com.alnorix.terminal.ui.components.copyToClipboard

internal class CopyPublicKeyAction(
    private val key: SshKey,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(key.publicKey)
        container.showMessage("Public key copied")
    }
}
