package com.alnorix.terminal.ui.sftp

/** Filter → set the view model's filter text. */
internal class SetFilterAction(private val viewModel: SftpViewModel) : (String) -> Unit {
    /**
     * Passes the text through unchanged, an empty string included.
     */
    override fun invoke(it: String) {
        viewModel.setFilter(it)
    }
}
