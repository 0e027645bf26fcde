package com.alnorix.terminal.ui.sftp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.alnorix.terminal.AppContainer
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Builds and remembers an [SftpViewModel] bound to this host. */
@Composable
fun rememberSftpViewModel(container: AppContainer, hostId: String): SftpViewModel {
    // Host is looked up once. If it was missing, every connect attempt fails with an IOException.
    val viewModel = remember(hostId) {
        val host = container.hosts[hostId]
        // A fresh identity token per view model, so release cancels only the prompts raised for
        // this host's connections and leaves other screens' prompts alone.
        val owner = Any()
        SftpViewModel(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
            hostName = host?.displayName.orEmpty(),
            connectFactory = {
                if (host == null) throw IOException("This host no longer exists")
                openSftpClient(container, host, owner)
            },
            onMessage = container::showMessage,
            release = { container.prompts.cancelAll(owner) },
        )
    }
    // Closes the previous view model when hostId changes, and closes this one when it leaves
    // composition.
    DisposableEffect(viewModel) { onDispose { viewModel.close() } }
    return viewModel
}

/** The in-window text editor for one remote file, when it's open. */
@Composable
fun SftpEditorWindow(viewModel: SftpViewModel) {
    // Draws nothing while no file is open.
    val edited = viewModel.state.collectAsState().value.editing ?: return
    TextEditorWindow(edited, onSave = viewModel::saveEdit, onClose = viewModel::closeEditor)
}
