package com.alnorix.terminal.ui.sftp

import com.alnorix.terminal.ssh.RemoteFile
import com.alnorix.terminal.ssh.SftpClient
import com.alnorix.terminal.ssh.TransferProgress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SftpViewModel(
    private val scope: CoroutineScope,
    hostName: String,
    private val openClient: () -> SftpClient,
    private val onMessage: (String) -> Unit,
    private val tempDir: File = File(System.getProperty("java.io.tmpdir"), "nocap-sftp"),
    private val onCleared: () -> Unit = {},
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    private val uiState = MutableStateFlow(SftpUiState(hostName))
    val state: StateFlow<SftpUiState> = uiState.asStateFlow()

    // Written from coroutines and read by callers on other threads.
    @Volatile
    private var client: SftpClient? = null

    // The progress callback of the transfer in flight, so cancel can reach it.
    @Volatile
    private var activeTransfer: TransferProgress? = null

    // Set when the user cancels; makes the next checkCancelled() throw so the running
    // recursive transfer stops at the next file boundary instead of copying everything.
    @Volatile
    private var cancelRequested = false

    init {
        // Clear anything left in the temp folder by an earlier session.
        runCatching { tempDir.deleteRecursively() }
        connect()
    }

    fun connect() {
        scope.launch {
            uiState.update { it.copy(connecting = true, error = null) }
            // Drop the previous client; it is closed on a separate thread so the
            // teardown doesn't block this coroutine.
            client?.let { stale ->
                client = null
                thread(name = "sftp-close") { stale.close() }
            }
            // Opened but not yet stored; closed in finally if the screen closes meanwhile.
            var unstored: SftpClient? = null
            try {
                val (opened, home) = withContext(io) {
                    val sftp = openClient().also { unstored = it }
                    // If the home folder cannot be resolved, browsing starts at the root.
                    sftp to runCatching { sftp.canonicalize(".") }.getOrDefault("/")
                }
                // A connect() that overlapped this one may have stored its client already.
                client?.let { stale -> thread(name = "sftp-close") { stale.close() } }
                // Only set after opening succeeded. On failure it stays null, so operations and
                // transfers do nothing until connect() is called again.
                client = opened
                unstored = null
                uiState.update { it.copy(connecting = false) }
                open(home)
            } catch (e: Exception) {
                uiState.update { it.copy(connecting = false, error = e.message ?: "Connection failed") }
            } finally {
                unstored?.let { orphan -> thread(name = "sftp-close") { orphan.close() } }
            }
        }
    }

    fun open(path: String) {
        runOperation(showLoading = true) { sftp ->
            val files = sftp.list(path)
            // The filter is reset when changing folder.
            uiState.update { it.copy(path = path, files = files, filter = "") }
        }
    }

    fun refresh() = open(uiState.value.path)

    fun goUp(): Boolean {
        val path = uiState.value.path
        // At the root (or before any folder was opened) there is nothing above. Returning false
        // lets the caller handle back navigation itself.
        if (path.isEmpty() || path == "/") return false
        open(SftpClient.parent(path))
        return true
    }

    fun createDirectory(name: String) = runOperation {
        it.mkdir(SftpClient.join(uiState.value.path, name))
        reload(it)
    }

    fun rename(file: RemoteFile, newName: String) = runOperation {
        // The new name stays in the same parent folder; this never moves a file elsewhere.
        it.rename(file.path, SftpClient.join(SftpClient.parent(file.path), newName))
        reload(it)
    }

    fun delete(file: RemoteFile) = runOperation(showLoading = true) {
        it.delete(file)
        reload(it)
    }

    fun changePermissions(file: RemoteFile, octal: String) = runOperation {
        // Parsed as base 8, so "755" becomes 493. A non-octal string throws, and runOperation
        // reports it as a message.
        it.chmod(file.path, octal.toInt(8))
        reload(it)
    }

    // A file, or a folder and everything under it, into targetDir.
    fun download(file: RemoteFile, targetDir: File) =
        // A folder's listed size is not what it holds, so its total is unknown.
        runTransfer(file.name, isUpload = false, totalBytes = if (file.isDirectory) -1L else file.size) { sftp, progress ->
            downloadTree(sftp, file, File(targetDir, safeLocalName(file.name)), progress)
            onMessage("Downloaded ${file.name} to ${targetDir.path}")
        }

    // The single-file form, for callers that already chose a destination.
    fun downloadTo(file: RemoteFile, target: File) =
        runTransfer(file.name, isUpload = false, totalBytes = file.size) { sftp, progress ->
            downloadFile(sftp, file.path, target, progress)
            onMessage("Downloaded ${file.name}")
        }

    fun upload(sources: List<File>) {
        if (sources.isEmpty()) return
        val label = if (sources.size == 1) sources[0].name else "${sources.size} items"
        val totalBytes = -1L // unknown, progress shows bytes moved
        runTransfer(label, isUpload = true, totalBytes = totalBytes) { sftp, progress ->
            val parent = uiState.value.path
            // Folders upload recursively: creating the remote directory first, then
            // descending, so a dropped folder lands as a folder.
            for (source in sources) {
                uploadTree(sftp, source, SftpClient.join(parent, source.name), progress)
            }
            reload(sftp)
            onMessage("Uploaded $label")
        }
    }

    fun setShowHidden(show: Boolean) = uiState.update { it.copy(showHidden = show) }

    fun setSort(sort: SftpSort) = uiState.update { it.copy(sort = sort) }

    fun setFilter(filter: String) = uiState.update { it.copy(filter = filter) }

    fun setHidePicturesFolder(hide: Boolean) = uiState.update { it.copy(hidePicturesFolder = hide) }

    /**
     * Reads a remote file into memory for the in-app editor. Not a transfer: there's
     * no destination to pick and no progress worth showing, so it stays out of the one
     * transfer slot and cancel.
     */
    fun edit(file: RemoteFile) {
        // Checked against the listed size before downloading anything. The limit is 1,048,576
        // bytes.
        if (file.size > MAX_EDIT_BYTES) {
            onMessage("${file.name} is too large to edit here (over 1 MB)")
            return
        }
        runOperation(showLoading = true) { sftp ->
            val buffer = ByteArrayOutputStream()
            sftp.download(file.path, buffer, TransferProgress { _, _ -> })
            val bytes = buffer.toByteArray()
            // A NUL byte anywhere in the file marks it as binary.
            if (bytes.any { it == 0.toByte() }) {
                onMessage("${file.name} looks like a binary file")
                return@runOperation
            }
            // Strict about malformed input: silently replacing undecodable bytes with U+FFFD
            // would not show in the editor, and would then write a different file on save.
            val text = runCatching {
                Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes))
                    .toString()
            }.getOrNull()
            if (text == null) {
                onMessage("${file.name} is not UTF-8 text; editing it here would corrupt it")
                return@runOperation
            }
            uiState.update {
                // A failed time read stores 0, which disables the conflict check in saveEdit for
                // this file.
                it.copy(editing = EditedFile(file, text, runCatching { sftp.modifiedAt(file.path) }.getOrDefault(0L)))
            }
        }
    }

    /**
     * Writes the buffer back, overwriting the remote file in place.
     */
    fun saveEdit(text: String) {
        val editing = uiState.value.editing ?: return
        runOperation(showLoading = true) { sftp ->
            // Refuse to save if the file was changed on the server since it was opened.
            // Both times come from the server, so clock drift on the device doesn't matter.
            val changedAt = runCatching { sftp.modifiedAt(editing.file.path) }.getOrDefault(0L)
            // Zero means the time could not be read. If either read failed, the conflict check is
            // skipped and the save goes ahead.
            val changedSince = editing.modifiedAt != 0L && changedAt != 0L && changedAt != editing.modifiedAt
            if (changedSince) {
                onMessage(
                    "${editing.file.name} changed on the server since you opened it; not saved. " +
                        "Close and reopen it to see the new version."
                )
                return@runOperation
            }
            // Encodes as UTF-8, matching the strict decoding in edit().
            val bytes = text.encodeToByteArray()
            sftp.upload(ByteArrayInputStream(bytes), editing.file.path, TransferProgress { _, _ -> })
            // Re-read so the baseline is the server's own clock.
            val saved = runCatching { sftp.modifiedAt(editing.file.path) }.getOrDefault(changedAt)
            // The saved text and time become the new baseline.
            uiState.update { it.copy(editing = EditedFile(editing.file, text, saved)) }
            reload(sftp)
            onMessage("Saved ${editing.file.name}")
        }
    }

    fun closeEditor() = uiState.update { it.copy(editing = null) }

    fun downloadForOpening(file: RemoteFile, onReady: (File) -> Unit) {
        // A fresh subfolder per call: identical remote names from different folders
        // must not collide while being opened.
        val localDir = File(tempDir, System.nanoTime().toString()).apply { mkdirs() }
        val target = File(localDir, safeLocalName(file.name))
        runTransfer(file.name, isUpload = false, totalBytes = file.size) { sftp, progress ->
            downloadFile(sftp, file.path, target, progress)
            onReady(target)
        }
    }

    fun reportError(message: String) = onMessage(message)

    /** Cancels whatever transfer is running, now. */
    fun cancelTransfer() {
        cancelRequested = true
        activeTransfer?.cancel()
    }

    fun close() {
        // Cancel the transfer before the scope, so the running copy stops at the next read or file
        // boundary and removes its partial file.
        cancelTransfer()
        scope.cancel()
        onCleared()
        // Downloads waiting to be opened must not survive their session.
        runCatching { tempDir.deleteRecursively() }
        // Close off the calling thread; channel teardown can block.
        val stale = client ?: return
        // Cleared so any later operation or transfer finds no client and does nothing.
        client = null
        thread(name = "sftp-close") { stale.close() }
    }

    private fun downloadTree(client: SftpClient, remote: RemoteFile, local: File, progress: TransferProgress, nested: Boolean = false) {
        checkCancelled()
        // Only the folder the user picked may be a symlink. Linked folders inside it are skipped,
        // so a link pointing back up the tree cannot recurse without end.
        if (nested && remote.isDirectory && remote.isSymlink) return // symlinked folders below the top are not followed
        if (remote.isDirectory) {
            local.mkdirs()
            client.list(remote.path).forEach { child ->
                downloadTree(client, child, File(local, safeLocalName(child.name)), progress, nested = true)
            }
        } else {
            downloadFile(client, remote.path, local, progress)
        }
    }

    // A cancel or dropped connection leaves a half-written file; delete it rather
    // than leave something that looks like a completed download of a bigger file.
    private fun downloadFile(client: SftpClient, remote: String, local: File, progress: TransferProgress) {
        try {
            local.outputStream().use { client.download(remote, it, progress) }
        } catch (e: Exception) {
            local.delete()
            throw e
        }
    }

    private fun uploadTree(client: SftpClient, local: File, remotePath: String, progress: TransferProgress) {
        checkCancelled()
        if (local.isDirectory) {
            // If mkdir failed for a reason other than existing, the children's uploads fail and
            // report it instead.
            runCatching { client.mkdir(remotePath) } // the directory may already exist
            // An unreadable folder lists as null and uploads as empty. Name order makes the upload
            // sequence repeatable.
            local.listFiles().orEmpty().sortedBy { it.name }.forEach { child ->
                uploadTree(client, child, SftpClient.join(remotePath, child.name), progress)
            }
        } else {
            local.inputStream().use { client.upload(it, remotePath, progress) }
        }
    }

    private fun checkCancelled() {
        if (cancelRequested) throw IOException("Cancelled")
    }

    private fun reload(client: SftpClient) {
        val files = client.list(uiState.value.path)
        uiState.update { it.copy(files = files) }
    }

    private fun connectionLost() {
        // Also clears loading and transfer, so the screen isn't stuck showing either after the
        // session drops.
        uiState.update { it.copy(error = "Connection lost", loading = false, transfer = null) }
    }

    private fun runOperation(showLoading: Boolean = false, block: (SftpClient) -> Unit) {
        // With no client (still connecting, failed, or closed), the request is dropped without a
        // message.
        val sftp = client ?: return
        scope.launch {
            if (showLoading) uiState.update { it.copy(loading = true) }
            try {
                withContext(io) { block(sftp) }
            } catch (e: Exception) {
                // A dead client means the session is gone, so the whole screen shows an error.
                // Otherwise only this operation failed and a message is enough.
                if (!sftp.isAlive) connectionLost() else onMessage(e.message ?: "Operation failed")
            } finally {
                if (showLoading) uiState.update { it.copy(loading = false) }
            }
        }
    }

    private fun runTransfer(name: String, isUpload: Boolean, totalBytes: Long, block: (SftpClient, TransferProgress) -> Unit) {
        val sftp = client ?: return
        if (uiState.value.transfer != null) {
            // Only one transfer at a time.
            onMessage("Wait for the current transfer to finish")
            return
        }
        // Reset per transfer, so a cancel aimed at an earlier transfer cannot abort this one.
        cancelRequested = false
        var finished = 0L
        var current = 0L
        // Byte counts restart with each file, so the shown count is all finished files plus the
        // current one. Example: file A reports 50 then 100, and file B then reports 30; 30 < 100
        // moves 100 into finished, and 130 is shown. Once a second file starts and no total was
        // given up front, the total is shown as -1 (unknown).
        val progress = TransferProgress { transferred, total ->
            // The count restarts with each file; a drop means the previous file finished,
            // so its bytes move into the finished total.
            if (transferred < current) finished += current
            current = transferred
            // A caller-supplied positive total wins; otherwise the per-file total is only
            // meaningful while the first file is running.
            val shownTotal = if (totalBytes > 0L) totalBytes else if (finished == 0L) total else -1L
            uiState.update {
                it.copy(transfer = Transfer(name, isUpload, finished + transferred, shownTotal))
            }
        }
        activeTransfer = progress
        // Set before launching, so a second call arriving before the coroutine starts already sees
        // a transfer and is refused.
        uiState.update { it.copy(transfer = Transfer(name, isUpload, 0L, totalBytes)) }
        scope.launch {
            try {
                withContext(io) { block(sftp, progress) }
            } catch (e: Exception) {
                if (!sftp.isAlive) {
                    connectionLost()
                } else {
                    // checkCancelled's IOException and a cancelled stream both land here, and the
                    // flag decides which message is shown.
                    onMessage(if (cancelRequested) "Cancelled $name" else "Transfer of $name failed: ${e.message ?: e.javaClass.simpleName}")
                    // A cancelled or failed upload may have created part of a tree;
                    // rescan so the listing shows what's actually on the server.
                    if (isUpload) runCatching { withContext(io) { reload(sftp) } }
                }
            } finally {
                // Clearing the transfer here, on success, failure or cancel, is what allows the
                // next runTransfer.
                activeTransfer = null
                uiState.update { it.copy(transfer = null) }
            }
        }
    }

    private companion object {
        // Largest file the in-app editor will open.
        const val MAX_EDIT_BYTES = 1024 * 1024
    }
}
