package com.alnorix.terminal.ui.sftp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.ssh.RemoteFile
import com.alnorix.terminal.ui.theme.monoStyle
import java.text.DateFormat
import java.util.Date

@Composable
private fun TransferItem(transfer: Transfer, viewModel: SftpViewModel) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (if (transfer.isUpload) "Uploading " else "Downloading ") + transfer.name,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = viewModel::cancel) { Text("Cancel") }
        }

        // The guard keeps the division below from running with a zero total, where 0 / 0 would
        // give NaN. A negative total also takes the indeterminate branch.
        if (transfer.total > 0) {
            // The lambda is rebuilt only when a different transfer is passed. Clamping keeps the
            // bar in range, so 150 of 100 bytes shows full.
            val progress = remember(transfer) {
                { (transfer.transferred.toFloat() / transfer.total).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                formatSize(transfer.transferred) + " of " + formatSize(transfer.total),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Total size unknown: show an indeterminate bar.
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                formatSize(transfer.transferred),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun onCreateDirectory(viewModel: SftpViewModel, input: String) {
    viewModel.createDirectory(input.trim())
}

private fun onRename(viewModel: SftpViewModel, file: RemoteFile, input: String) {
    viewModel.rename(file, input.trim())
}

private val permissionsPattern = Regex("[0-7]{3,4}")

/**
 * Returns null when the input is valid, otherwise a message. It trims first, as
 * onChangePermissions does, so " 755 " and "0755" pass while "8" fails.
 */
private fun validatePermissions(input: String): String? =
    when {
        input.trim().matches(permissionsPattern) -> null
        else -> "Use 3 or 4 octal digits"
    }

private fun onChangePermissions(
    viewModel: SftpViewModel,
    file: RemoteFile,
    input: String,
) {
    viewModel.changePermissions(file, input.trim())
}

/*
 * Long names are shortened in the middle, so the start and the extension
 * stay visible.
 */
@Composable
private fun FileName(file: RemoteFile) {
    Text(
        file.name,
        maxLines = 1,
        overflow = TextOverflow.MiddleEllipsis,
    )
}

@Composable
private fun FileDetails(file: RemoteFile) {
    Text(
        buildString {
            // Size is shown for files only.
            if (!file.isDirectory) {
                append(formatSize(file.size))
                append("  ")
            }
            // Date reads modifiedAt as milliseconds since the epoch.
            append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(file.modifiedAt)))
            append("  ")
            append(file.permissions)
        },
        maxLines = 1,
        style = monoStyle.copy(fontSize = MaterialTheme.typography.bodySmall.fontSize),
    )
}
