package com.alnorix.terminal.ssh

import java.util.Collections
import java.util.WeakHashMap
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

/**
 * Bridges SSH worker threads to the UI. A worker thread enqueues a request
 * and blocks until the UI answers it or the owner is cancelled.
 *
 * Handlers must never prompt from the EDT: the whole UI runs there, so a
 * dialog shown from it could not be answered and would freeze the app.
 * Awaiting from it is therefore rejected with an exception.
 */
class PromptBroker {
    /**
     * Pending requests in arrival order; each stays here until it is answered or its worker stops
     * waiting.
     */
    private val queue = MutableStateFlow<List<PromptRequest<*>>>(emptyList())
    val requests: StateFlow<List<PromptRequest<*>>> = queue.asStateFlow()

    /**
     * Owners that have been cancelled. A request enqueued after its owner was
     * cancelled is answered at once instead of blocking its worker thread.
     * Held weakly so finished sessions can be collected.
     */
    private val cancelledOwners =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    fun askSecret(owner: Any, title: String, message: String, label: String, offerRemember: Boolean): SecretAnswer? =
        await(PromptRequest.Secret(owner, title, message, label, offerRemember))

    /**
     * A cancelled or dismissed prompt yields null, which counts as declining.
     */
    fun confirm(owner: Any, title: String, message: String, confirmLabel: String, dismissLabel: String, isWarning: Boolean = false): Boolean =
        await(PromptRequest.Confirm(owner, title, message, confirmLabel, dismissLabel, isWarning)) ?: false

    fun keyboardInteractive(owner: Any, title: String, instruction: String, fields: List<PromptField>): List<String>? =
        await(PromptRequest.KeyboardInteractive(owner, title, instruction, fields))

    /** Dismiss everything belonging to a session that is being torn down. */
    fun cancelAll(owner: Any) {
        cancelledOwners.add(owner)
        // The owner is recorded before the scan, so a request enqueued at the same moment is
        // caught either here or by the check in await.
        queue.value.filter { it.owner === owner }.forEach { it.respond(null) }
    }

    private fun <T> await(request: PromptRequest<T>): T? {
        // A worker blocking in runBlocking would stall the whole EDT; that is
        // always a programming error, so fail loudly instead of hanging.
        check(!SwingUtilities.isEventDispatchThread()) { "Prompts must not be awaited on the UI thread" }
        // Enqueue before the cancellation check. Checking first could miss a cancelAll landing in
        // between and leave the worker blocked.
        queue.update { it + request }
        // The owner may have been cancelled before this request was enqueued.
        if (request.owner in cancelledOwners) request.respond(null)
        return try {
            runBlocking { request.result.await() }
        } finally {
            // Removed by identity however the wait ends, so the UI stops showing it.
            queue.update { list -> list.filter { it !== request } }
        }
    }
}
