package com.alnorix.terminal.ui.sftp

/** Cancels the running transfer via [SftpViewModel.cancelTransfer]. */
internal class CancelTransferAction(private val viewModel: SftpViewModel) : () -> Unit {
    /**
     * No check for a running transfer is made here; that is left to the view model.
     */
    override fun invoke() {
        viewModel.cancelTransfer()
    }
}
