package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.DisposableEffectResult

/** Closes the view model when the effect leaves the composition. */
class ViewModelDisposer(private val viewModel: SftpViewModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition or its keys change.
     */
    override fun dispose() {
        viewModel.close()
    }
}
