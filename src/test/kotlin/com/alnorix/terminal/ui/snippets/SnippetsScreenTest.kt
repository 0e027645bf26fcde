/*
 * Exercises SnippetsScreen and rememberSnippetRunner against a real AppContainer in a temp folder.
 * Tests seed snippets through container.snippets, drive the dialogs by clicking, and read the
 * saved list straight from the store's state flow. The runner test swaps the terminal for a lambda
 * that records each command together with its run-now flag.
 */
package com.alnorix.terminal.ui.snippets

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.Snippet
import java.io.File
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SnippetsScreenTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy, so the container is built only after JUnit has injected dir.
     */
    private val container by lazy { AppContainer(AppDirs(File(dir, "app"))) }
    /**
     * A getter, so each read sees the store's current list.
     */
    private val snippets get() = container.snippets.snippets.value
    // The rows' overflow buttons are the clickable nodes without text.
    private val menus = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    /**
     * Cancels the app scope and waits for it, so no background job is still writing when the temp
     * folder is removed.
     */
    @AfterEach
    fun stop() = runBlocking { container.appScope.coroutineContext.job.cancelAndJoin() }

    @Test
    fun addsASnippetWithPlaceholders() = runComposeUiTest {
        container.snippets.save(Snippet(name = "uptime", command = "uptime"))
        setContent { SnippetsScreen(container) }
        onNodeWithText("New snippet").performClick()
        val fields = onAllNodes(hasSetTextAction())
        // The first text field is the name, the second the command.
        fields[0].performTextInput("connect")
        fields[1].performTextInput("ssh {{host}} -p {{port:22}}")
        // One click on the only toggle must leave runImmediately false on the saved snippet.
        onNode(isToggleable()).performClick()
        onNodeWithText("Save").performClick()
        // The new snippet lands after the seeded one, at index 1.
        assertEquals(Triple("connect", "ssh {{host}} -p {{port:22}}", false), snippets[1].let { Triple(it.name, it.command, it.runImmediately) })
        onNodeWithText("uptime").assertExists()
        onNodeWithText("ssh {{host}} -p {{port:22}}").assertExists()
    }

    @Test
    fun refusesTheNameOfAnotherSnippet() = runComposeUiTest {
        container.snippets.save(Snippet(name = "uptime", command = "uptime"))
        setContent { SnippetsScreen(container) }
        onNodeWithText("New snippet").performClick()
        onAllNodes(hasSetTextAction())[0].performTextInput("uptime")
        onAllNodes(hasSetTextAction())[1].performTextInput("w")
        // A duplicate name shows the error and keeps Save disabled.
        onNodeWithText("Another snippet has this name").assertExists()
        onNodeWithText("Save").assertIsNotEnabled()
    }

    @Test
    fun editsASnippet() = runComposeUiTest {
        container.snippets.save(Snippet(name = "uptime", command = "uptime"))
        container.snippets.save(Snippet(name = "disk", command = "df -h"))
        setContent { SnippetsScreen(container) }
        // Index 1 is the second row's overflow button, the one for disk.
        onAllNodes(menus)[1].performClick()
        onNodeWithText("Edit").performClick()
        onAllNodes(hasSetTextAction())[1].performTextReplacement("df -h /")
        onNodeWithText("Save").performClick()
        // The order stays the same and only disk's command changes.
        assertEquals(listOf("uptime", "df -h /"), snippets.map { it.command })
    }

    @Test
    fun deletesASnippetAfterAsking() = runComposeUiTest {
        container.snippets.save(Snippet(name = "uptime", command = "uptime"))
        container.snippets.save(Snippet(name = "disk", command = "df -h"))
        setContent { SnippetsScreen(container) }
        onAllNodes(menus)[0].performClick()
        // This Delete is the menu entry; it only opens the confirmation.
        onNodeWithText("Delete").performClick()
        onNodeWithText("Delete uptime?").assertExists()
        // Nothing has been removed while the question is still open.
        assertEquals(2, snippets.size)
        // This Delete is the dialog's confirm button.
        onNodeWithText("Delete").performClick()
        assertEquals(listOf("disk"), snippets.map { it.name })
    }

    @Test
    fun runnerAsksForPlaceholdersOnly() = runComposeUiTest {
        val sent = mutableListOf<Pair<String, Boolean>>()
        lateinit var run: (Snippet) -> Unit
        // The runner is captured so that it can be called outside composition.
        setContent { run = rememberSnippetRunner({ command, now -> sent += command to now }) }
        // A command with no placeholders is sent at once, with the snippet's own flag.
        runOnIdle { run(Snippet(name = "plain", command = "ls", runImmediately = false)) }
        assertEquals(listOf("ls" to false), sent)
        // {{count:3}} has a default, but {{host}} is empty, so the filled command cannot be shown
        // yet.
        runOnIdle { run(Snippet(name = "ping", command = "ping {{host}} -c {{count:3}}")) }
        onNodeWithText("ping localhost -c 3").assertDoesNotExist()
        onAllNodes(hasSetTextAction())[0].performTextInput("localhost")
        onNodeWithText("ping localhost -c 3").assertExists()
        onNodeWithText("Insert").performClick()
        // Insert sends the command with every placeholder filled in.
        assertEquals("ping localhost -c 3" to true, sent.last())
    }
}
