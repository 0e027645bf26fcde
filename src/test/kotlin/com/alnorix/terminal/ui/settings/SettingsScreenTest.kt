/*
 * Drives SettingsScreen and AppLockGate against real AppContainers that share one temp data
 * folder, and checks what survives when a new container reads the same files. Every container made
 * by start() is recorded, so teardown can shut each one down and wait for its scope. Font import,
 * backup export and backup import are called directly; the told() helper catches the notice each
 * call posts on container.messages. The app-lock test runs three compose sessions one after
 * another, each with a new container, to stand for restarts of the app.
 */
package com.alnorix.terminal.ui.settings

import androidx.compose.material3.Text
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.Section
import com.alnorix.terminal.data.AppDirs
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.BellMode
import com.alnorix.terminal.data.CursorStyle
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.Identity
import com.alnorix.terminal.data.KnownHost
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.data.SettingsRepository
import com.alnorix.terminal.data.Snippet
import com.alnorix.terminal.data.SshKey
import com.alnorix.terminal.data.UiThemeMode
import com.alnorix.terminal.terminal.TerminalFonts
import com.alnorix.terminal.ui.vault.VAULT_TAB_KNOWN_HOSTS
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @TempDir
    lateinit var dir: File
    private val dirs by lazy { AppDirs(File(dir, "app")) }
    private val started = mutableListOf<AppContainer>()

    private fun start() = AppContainer(dirs).also { started += it }

    /**
     * Waits for each container's scope to finish, so that no pending writes are still running when
     * the temp folder is removed.
     */
    @AfterEach
    fun stop() = runBlocking { started.forEach { it.shutdown(); it.appScope.coroutineContext.job.join() } }

    /**
     * Scrolls first, because a row below the visible part of the list cannot be clicked.
     */
    private fun ComposeUiTest.row(text: String) = onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches an editable field with that label, not other text with the same words.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    @Test
    fun everySettingChangesAndSurvivesARestart() = runComposeUiTest {
        val container = start()
        setContent { SettingsScreen(container) }
        onNodeWithText("Dark").performClick()
        row("Terminal theme"); onNodeWithText("No Cap Day").performClick()
        // The font-size slider is the node with a SetProgress action; setting it to 20 should give
        // fontSizeSp = 20.
        onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        onNodeWithText("Underline").performScrollTo().performClick()
        // A bare row() call flips a switch, and the expected settings below hold the flipped
        // values.
        row("Blinking cursor")
        row("Scrollback lines"); onNodeWithText("10000 lines").performClick()
        row("Bell"); onNodeWithText("Off").performClick()
        row("Copy on select")
        row("Right click pastes")
        row("Default shell"); onNodeWithText("Command Prompt").performClick()
        row("Prompt"); field("Prompt text").performTextReplacement("me>"); onNodeWithText("OK").performClick()
        row("Show current folder in prompt")
        row("Close tab when the shell exits")
        // Lets the last change finish before the settings file is read.
        waitForIdle()

        val expected = AppSettings(
            uiThemeMode = UiThemeMode.DARK, terminalTheme = "No Cap Day", fontSizeSp = 20,
            cursorStyle = CursorStyle.UNDERLINE, cursorBlink = false, scrollbackLines = 10000,
            bellMode = BellMode.OFF, copyOnSelect = true, rightClickPaste = false,
            windowsShell = LocalShellKind.CMD, promptText = "me>", promptShowDirectory = true,
            closeLocalSessionOnExit = false,
        )
        // A new SettingsRepository reading the same file stands for a restart: every change must
        // already be on disk.
        assertEquals(expected, SettingsRepository(dirs.settingsFile).current)

        // The Known hosts row does not open a page here; it moves the navigator to Vault's
        // known-hosts tab.
        row("Known hosts")
        assertEquals(Section.VAULT, container.navigator.section.value)
        assertEquals(VAULT_TAB_KNOWN_HOSTS, container.navigator.vaultTab.value)
    }

    @Test
    fun importsAFontRefusesANonFontAndDeletesIt() {
        val container = start()
        val notAFont = File(dir, "notes.ttf").apply { writeText("just text") }
        // A file with a .ttf name but text contents is refused, and the font list stays at the
        // default alone.
        assertTrue(runBlocking { importFontFile(container, notAFont) }.isFailure)
        assertEquals(listOf(TerminalFonts.DEFAULT), TerminalFonts.names(dirs))

        val font = File(dir, "mono.ttf")
        javaClass.classLoader.getResourceAsStream("fonts/JetBrainsMono-Regular.ttf")!!.use { font.writeBytes(it.readBytes()) }
        assertTrue(runBlocking { importFontFile(container, font) }.isSuccess)
        // The custom font is selected so that deleting it must also reset the setting.
        container.settings.update { it.copy(fontName = TerminalFonts.CUSTOM) }

        runComposeUiTest {
            setContent { SettingsScreen(container) }
            row("Font")
            onNodeWithText(TerminalFonts.CUSTOM).assertExists()
            onNodeWithText("Delete custom font").performClick()
            // Deleting the font removes it from the list and puts fontName back to the default.
            onNodeWithText(TerminalFonts.CUSTOM).assertDoesNotExist()
        }
        assertEquals(listOf(TerminalFonts.DEFAULT), TerminalFonts.names(dirs))
        assertEquals(TerminalFonts.DEFAULT, container.settings.current.fontName)
    }

    @Test
    fun appLockIsSetAskedForAtTheNextStartAndRemoved() {
        runComposeUiTest {
            val container = start()
            setContent { SettingsScreen(container) }
            row("App lock")
            // Typing starts in the first field; Tab moves on to the second.
            val typing = isFocused() and hasSetTextAction()
            // Typing goes to whichever text field has focus.
            onNode(typing).performTextInput("2468")
            field("New PIN").assertIsFocused()
            onNode(typing).performKeyInput { pressKey(Key.Tab) }
            onNode(typing).performTextInput("2468")
            field("Repeat PIN").assertIsFocused()
            // With both fields the same, Set PIN is enabled.
            onNodeWithText("Set PIN").assertIsEnabled().performClick()
            waitForIdle()
            assertTrue(container.settings.current.appLock)
        }
        runComposeUiTest {
            val container = start()
            // The gate hides its content until the right PIN is entered.
            setContent { AppLockGate(container) { Text("Hosts") } }
            onNodeWithText("Hosts").assertDoesNotExist()
            field("PIN").performTextInput("1357")
            onNodeWithText("Unlock").performClick()
            onNodeWithText("Wrong PIN").assertExists()
            // This works only if the wrong PIN was cleared from the field, because text typed here
            // is added to whatever the field still holds.
            field("PIN").performTextInput("2468")
            onNodeWithText("Unlock").performClick()
            onNodeWithText("Hosts").assertExists()
        }
        runComposeUiTest {
            val container = start()
            setContent { SettingsScreen(container) }
            row("App lock")
            field("Current PIN").performTextInput("1357")
            onNodeWithText("Turn off").performClick()
            onNodeWithText("Wrong PIN").assertExists()
            field("Current PIN").performTextInput("2468")
            onNodeWithText("Turn off").performClick()
            waitForIdle()
            assertFalse(container.settings.current.appLock)
            // Turning the lock off also removes the stored PIN.
            assertFalse(PinStore(dirs).isSet())
        }
    }

    @Test
    fun aBackupRestoresIntoAFreshDataFolderWithSettingsOnlyWhenAsked() {
        val old = start()
        // Encrypted with the old container's secrets; the fresh container must still decrypt it
        // after the restore.
        val secret = old.secrets.encryptString("PRIVATE KEY")
        val key = SshKey(name = "laptop", type = "ssh-ed25519", publicKey = "ssh-ed25519 AAAA", fingerprint = "SHA256:k", encryptedPrivateKey = secret)
        old.keys.save(key)
        old.identities.save(Identity(name = "me", username = "me", keyId = key.id))
        // The host refers to the identity by id, and the identity refers to the key by id, so the
        // restore must keep those links.
        old.hosts.save(Host(hostname = "build.test", username = "ci", identityId = old.identities.identities.value.single().id))
        old.snippets.save(Snippet(name = "up", command = "uptime"))
        old.knownHosts.trust(KnownHost("build.test", "ssh-ed25519", "AAAA", "SHA256:h"))
        old.settings.update { it.copy(terminalTheme = "No Cap Day") }
        val file = File(dir, "backup.ncbak")
        assertEquals("Backup saved", told(old) { exportBackupWithPassword(old, file, "pass".toCharArray()) })

        // A separate folder, so nothing can come from the old container's files.
        val fresh = AppContainer(AppDirs(File(dir, "fresh"))).also { started += it }
        // A wrong password posts a notice and imports nothing.
        assertTrue(told(fresh) { importBackupWithPassword(fresh, file, "wrong".toCharArray(), true) }.startsWith("Wrong password"))
        assertTrue(fresh.hosts.hosts.value.isEmpty())

        // The last argument is false, so data is restored but settings are not.
        told(fresh) { importBackupWithPassword(fresh, file, "pass".toCharArray(), false) }
        assertEquals(listOf("build.test"), fresh.hosts.hosts.value.map { it.hostname })
        assertEquals("PRIVATE KEY", fresh.secrets.decryptString(fresh.keys.keys.value.single().encryptedPrivateKey))
        assertEquals(listOf("me"), fresh.identities.identities.value.map { it.name })
        assertEquals(listOf("uptime"), fresh.snippets.snippets.value.map { it.command })
        assertEquals(1, fresh.knownHosts.find("build.test").size)
        // The theme keeps the fresh folder's value until settings are restored.
        assertEquals("No Cap Night", fresh.settings.current.terminalTheme)

        // With true, the backup's settings replace the current ones.
        told(fresh) { importBackupWithPassword(fresh, file, "pass".toCharArray(), true) }
        assertEquals("No Cap Day", fresh.settings.current.terminalTheme)
    }

    /** The notice the action shows. */
    private fun told(container: AppContainer, action: suspend () -> Unit): String = runBlocking {
        // UNDISPATCHED starts waiting for a message before the action runs, so the action's first
        // notice is the one returned.
        val notice = async(start = CoroutineStart.UNDISPATCHED) { container.messages.first() }
        action()
        notice.await()
    }

    @Test
    fun theBackupPasswordMustBeTypedTheSameTwice() = runComposeUiTest {
        val container = start()
        setContent { SettingsScreen(container) }
        row("Export backup")
        field("Password").performTextInput("one")
        field("Confirm password").performTextInput("two")
        // The mismatch shows an error as soon as both fields are typed, and the file chooser
        // button stays disabled.
        onNodeWithText("The passwords don't match").assertExists()
        onNodeWithText("Choose file").assertIsNotEnabled()
    }
}
