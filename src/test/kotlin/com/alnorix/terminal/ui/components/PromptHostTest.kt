/*
 * Drives the PromptHost dialog with the Compose UI test rule against a real PromptBroker. Each
 * question is asked on a worker thread and its answer arrives later through a future. For each one
 * the test waits until the request appears, acts on the dialog by its visible text, then reads the
 * answer. The tests cover a secret with the remember option, both outcomes of a confirm, a
 * two-field keyboard-interactive prompt, and a cancelled secret.
 */
package com.alnorix.terminal.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.alnorix.terminal.ssh.PromptBroker
import com.alnorix.terminal.ssh.PromptField
import com.alnorix.terminal.ssh.SecretAnswer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PromptHostTest {
    private val broker = PromptBroker()

    /** Asks from a worker thread, as the SSH handlers do. */
    private fun <T> ask(question: PromptBroker.() -> T): CompletableFuture<T> =
        CompletableFuture.supplyAsync { broker.question() }

    @Test
    fun answersEachKindOfPromptFromTheDialog() = runComposeUiTest {
        setContent { PromptHost(broker) }

        val secret = ask { askSecret(this, "host", "Password for demo@host", "Password", offerRemember = true) }
        // The dialog shows only once the request has been posted, so every step waits for it
        // first.
        waitUntil(timeoutMillis = 5_000) { broker.requests.value.isNotEmpty() }
        onNodeWithText("Password").performTextInput("s3cret")
        onNodeWithText("Save in this app (encrypted)").assertExists()
        // Submitting with the keyboard action sends the typed text with remember left unchecked,
        // which gives SecretAnswer("s3cret", false).
        onNodeWithText("Password").performImeAction()
        assertEquals(SecretAnswer("s3cret", false), secret.get(5, TimeUnit.SECONDS))

        val trust = ask { confirm(this, "Unknown host", "fingerprint", "Trust", "Cancel") }
        waitUntil(timeoutMillis = 5_000) { broker.requests.value.isNotEmpty() }
        onNodeWithText("Trust").performClick()
        assertEquals(true, trust.get(5, TimeUnit.SECONDS))

        val declined = ask { confirm(this, "Host key changed", "fingerprint", "Accept", "Disconnect", isWarning = true) }
        waitUntil(timeoutMillis = 5_000) { broker.requests.value.isNotEmpty() }
        onNodeWithText("Disconnect").performClick()
        assertEquals(false, declined.get(5, TimeUnit.SECONDS))

        val answers = ask { keyboardInteractive(this, "", "Two steps", listOf(PromptField("Code: ", true), PromptField("PIN", false))) }
        waitUntil(timeoutMillis = 5_000) { broker.requests.value.isNotEmpty() }
        onNodeWithText("Code").performTextInput("123")
        onNodeWithText("PIN").performTextInput("9")
        onNodeWithText("OK").performClick()
        assertEquals(listOf("123", "9"), answers.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun cancellingASecretPromptAnswersNothing() = runComposeUiTest {
        setContent { PromptHost(broker) }
        val secret = ask { askSecret(this, "key", "Passphrase for id_ed25519", "Passphrase", offerRemember = false) }
        waitUntil(timeoutMillis = 5_000) { broker.requests.value.isNotEmpty() }
        // With offerRemember false, the save checkbox is not shown.
        onNodeWithText("Save in this app (encrypted)").assertDoesNotExist()
        onNodeWithText("Cancel").performClick()
        // Cancel completes the future with null.
        assertEquals(null, secret.get(5, TimeUnit.SECONDS))
    }
}
