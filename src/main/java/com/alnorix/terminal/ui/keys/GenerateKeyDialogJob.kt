/*
 * Runs one key-generation attempt from the dialog's fields and closes the dialog when it succeeds.
 */
package com.alnorix.terminal.ui.keys

import androidx.compose.runtime.MutableState

import com.alnorix.terminal.ssh.KeyAlgorithm

internal suspend fun generateKeyDialogJob(
    onGenerate: suspend (name: String, algorithm: KeyAlgorithm, passphrase: String?, comment: String) -> Unit,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    algorithm: MutableState<KeyAlgorithm>,
    passphrase: MutableState<String>,
    comment: MutableState<String>,
    error: MutableState<String?>,
    working: MutableState<Boolean>,
) {
    try {
        // Name and comment are trimmed, and an empty passphrase is sent as null.
        onGenerate(
            name.value.trim(),
            algorithm.value,
            passphrase.value.ifEmpty { null },
            comment.value.trim(),
        )
        // Skipped if onGenerate throws, so the dialog stays open and shows the error.
        onDismiss()
    } catch (e: Exception) {
        error.value = e.message ?: "Key generation failed"
    } finally {
        // Cleared whether generation succeeded or failed; this function never sets it to true.
        working.value = false
    }
}
