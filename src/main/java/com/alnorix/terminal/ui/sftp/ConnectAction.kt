/*
 * Wraps the view model's connect call as a no-argument callback object.
 */
package com.alnorix.terminal.ui.sftp

/** Calls [SftpViewModel.connect]. */
internal class ConnectAction(private val viewModel: SftpViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.connect()
    }
}
