package com.alnorix.terminal.ssh

import kotlinx.coroutines.CompletableDeferred

/**
 * A prompt raised by an SSH handler running on a worker thread, waiting for
 * the UI to produce an answer.
 */
sealed class PromptRequest<T : Any?>(val owner: Any) {
    /**
     * Nullable for every T, so null always means cancelled or dismissed.
     */
    internal val result = CompletableDeferred<T?>()

    /**
     * Only the first call takes effect; a later answer or cancellation is ignored.
     */
    fun respond(value: T?) { result.complete(value) }

    class Confirm(
        owner: Any,
        val title: String,
        val message: String,
        val confirmLabel: String,
        val dismissLabel: String,
        val isWarning: Boolean,
    ) : PromptRequest<Boolean>(owner)

    class Secret(
        owner: Any,
        val title: String,
        val message: String,
        val label: String,
        val offerRemember: Boolean,
    ) : PromptRequest<SecretAnswer>(owner)

    class KeyboardInteractive(
        owner: Any,
        val title: String,
        val instruction: String,
        val fields: List<PromptField>,
    ) : PromptRequest<List<String>>(owner)
}
