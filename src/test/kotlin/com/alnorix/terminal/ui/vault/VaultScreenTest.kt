/*
 * Compose UI tests for VaultScreen's Known hosts and Snippets tabs, each run against a fresh
 * AppContainer built over a JUnit temp directory. Tests seed entries through the container and
 * click through the screen. They then assert on repository contents and on the navigator, launcher
 * and session state that running a snippet changes.
 */
package com.alnorix.terminal.ui.vault

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.Section
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.KnownHost
import com.alnorix.terminal.data.Snippet
import com.alnorix.terminal.terminal.sessions
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class VaultScreenTest {
    @TempDir
    lateinit var dir: File
    private val container by lazy { AppContainer(AppDirs(File(dir, "app"))) }

    @AfterEach
    fun stop() = runBlocking { container.shutdown(); container.appScope.coroutineContext.job.join() }

    @Test
    fun removesAKnownHostSoTheNextConnectionAsksAgain() = runComposeUiTest {
        container.knownHosts.trust(KnownHost("alpha.test", "ssh-ed25519", "AAAA", "SHA256:aaa"))
        container.knownHosts.trust(KnownHost("beta.test", "ssh-rsa", "BBBB", "SHA256:bbb"))
        setContent { VaultScreen(container) }
        onNodeWithText("Known hosts").performClick()
        onNodeWithText("beta.test").assertExists()
        // The known-host row's second line shows key type and fingerprint separated by two spaces.
        onNodeWithText("ssh-ed25519  SHA256:aaa").assertExists()
        // Index 0 relies on alpha.test being listed first.
        onAllNodesWithContentDescription("Remove")[0].performClick()
        // find gives every entry for a host, so an empty list means alpha.test has no trusted key
        // left to match.
        assertEquals(emptyList<KnownHost>(), container.knownHosts.find("alpha.test"))
        assertEquals(1, container.knownHosts.find("beta.test").size)
        onNodeWithText("alpha.test").assertDoesNotExist()
    }

    @Test
    fun runsASnippetFromTheVaultInATerminalTab() = runComposeUiTest {
        container.snippets.save(Snippet(name = "uptime", command = "uptime"))
        container.snippets.save(Snippet(name = "disk", command = "df -h"))
        setContent { VaultScreen(container) }
        onNodeWithText("Snippets").performClick()
        // Clicking a snippet row runs it: the app switches to the Terminals section, opens exactly
        // one tab and leaves the command pending for the session.
        onNodeWithText("disk").performClick()
        assertEquals(Section.TERMINALS, container.navigator.section.value)
        assertEquals(1, container.launcher.tabCount.value)
        // sessions is an extension imported from the terminal package; the pending snippet carries
        // the command, not its name.
        assertEquals("df -h", container.sessions.consumePendingSnippet()?.command)
    }
}
