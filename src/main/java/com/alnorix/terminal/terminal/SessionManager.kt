package com.alnorix.terminal.terminal

import com.jcraft.jsch.Session
import com.jediterm.terminal.model.JediTerminal
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.Section
import com.alnorix.terminal.SessionLauncher
import com.alnorix.terminal.backend.TerminalBackend
import com.alnorix.terminal.data.AppSettings
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.LocalShellKind
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.data.Snippet
import com.alnorix.terminal.data.newId
import com.alnorix.terminal.ssh.QuickConnect
import com.alnorix.terminal.ssh.SshBackend
import com.alnorix.terminal.ssh.TelnetBackend
import java.awt.CardLayout
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the open terminal tabs. Each tab with a terminal has its widget as a card in
 * [deck]; selecting a tab only swaps the visible card.
 */
class SessionManager(private val container: AppContainer) : SessionLauncher {

    /** All open sessions, in tab order. */
    private val tabsState = MutableStateFlow<List<TerminalTab>>(emptyList())
    val tabs: StateFlow<List<TerminalTab>> = tabsState.asStateFlow()

    private val activeState = MutableStateFlow<String?>(null)
    val activeTabId: StateFlow<String?> = activeState.asStateFlow()

    val activeTab: TerminalTab?
        get() = tabsState.value.firstOrNull { it.id == activeState.value }

    private val tabCountState = MutableStateFlow(0)
    override val tabCount: StateFlow<Int> = tabCountState.asStateFlow()

    private val connectedState = MutableStateFlow<Set<String>>(emptySet())
    override val connectedHostIds: StateFlow<Set<String>> = connectedState.asStateFlow()

    /** Snippet awaiting delivery to the active tab once the terminal screen is shown. */
    private val pendingSnippetState = MutableStateFlow<Snippet?>(null)
    val pendingSnippet: StateFlow<Snippet?> = pendingSnippetState.asStateFlow()

    /** The tab whose context menu is open, if any, with the click point in [deck] coordinates. */
    private val contextMenuState = MutableStateFlow<ContextMenuRequest?>(null)
    val contextMenu: StateFlow<ContextMenuRequest?> = contextMenuState.asStateFlow()

    /** Tab currently asking to be confirmed closed (a session is still running). */
    private val closeRequestState = MutableStateFlow<String?>(null)
    val closeRequest: StateFlow<String?> = closeRequestState.asStateFlow()

    /** Backs [deck]; one card per tab that has a widget. */
    private val cards = CardLayout()

    val deck: JPanel = JPanel(cards).apply {
        isOpaque = true
    }

    val shells = LocalShells(container.dirs.root)

    /**
     * Shell detection runs once, on first access, and the result is reused.
     */
    val availableShells: List<LocalShellKind> by lazy { shells.available() }

    val defaultShell: LocalShellKind
        get() = shells.resolve(container.settings.current.windowsShell)

    private val shortcuts = ShortcutActions(
        listOf(
            keys(
                KeyEvent.VK_EQUALS to InputEvent.CTRL_DOWN_MASK,
                KeyEvent.VK_EQUALS to (InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK),
                KeyEvent.VK_ADD to InputEvent.CTRL_DOWN_MASK,
                KeyEvent.VK_PLUS to InputEvent.CTRL_DOWN_MASK
            ) to { zoom(+1); true },
            keys(
                KeyEvent.VK_MINUS to InputEvent.CTRL_DOWN_MASK,
                KeyEvent.VK_SUBTRACT to InputEvent.CTRL_DOWN_MASK
            ) to { zoom(-1); true },
            keys(
                KeyEvent.VK_0 to InputEvent.CTRL_DOWN_MASK,
                KeyEvent.VK_NUMPAD0 to InputEvent.CTRL_DOWN_MASK
            ) to { zoom(0); true },
            keys(
                KeyEvent.VK_T to (InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
            ) to { openLocal(null); true },
            keys(
                KeyEvent.VK_W to (InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
            ) to {
                // The shortcut is reported as handled even when there is no active tab.
                activeTab?.let { requestClose(it.id) }
                true
            },
            keys(
                KeyEvent.VK_TAB to InputEvent.CTRL_DOWN_MASK,
                KeyEvent.VK_PAGE_DOWN to InputEvent.CTRL_DOWN_MASK
            ) to {
                selectRelative(+1); true
            },
            keys(
                KeyEvent.VK_TAB to (InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK),
                KeyEvent.VK_PAGE_UP to InputEvent.CTRL_DOWN_MASK
            ) to {
                selectRelative(-1); true
            },
            keys(KeyEvent.VK_V to InputEvent.CTRL_DOWN_MASK) to {
                // Ctrl+V pastes only in local shells other than PowerShell; elsewhere the key goes through.
                val tab = activeTab
                val pastesOnCtrlV = tab?.shell != null &&
                    tab.shell != LocalShellKind.POWERSHELL && tab.shell != LocalShellKind.PWSH
                // The action returns false when no paste happened, so the key falls through to the
                // terminal.
                pastesOnCtrlV && tab?.widget?.panel?.runAction("Paste") == true
            }
        )
    )

    // ----- terminal settings ---------------------------------------------------

    /** The settings last pushed into the open tabs, to tell what actually changed. */
    private var appliedSettings: AppSettings = container.settings.current

    init {
        container.appScope.launch {
            // Collects for the lifetime of appScope, so every settings change reaches the open
            // tabs.
            container.settings.settings.collect { applySettings(it) }
        }
    }

    val hostsFlow: StateFlow<List<Host>>
        get() = container.hosts.hosts

    /** Number of sessions still running. */
    val runningCount: Int
        get() = tabsState.value.count { it.isRunning }

    fun showHosts() {
        container.navigate(Section.HOSTS)
    }

    // ----- opening sessions ----------------------------------------------------

    override fun openLocal(shell: LocalShellKind?) {
        val requested = shell ?: container.settings.current.windowsShell
        val resolved = shells.resolve(requested)
        val base = LocalShells.tabTitle(resolved)

        // Number duplicates (cmd, cmd 2, cmd 3) so tabs are distinguishable.
        val taken = tabsState.value.map { it.title }.toSet()
        // The first title no open tab holds. With one "cmd" open, the next tab is "cmd 2"; with
        // "cmd 2" alone left open, it is "cmd".
        val title = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base $it" }.first { it !in taken }

        val connector = SessionConnector(
            name = title,
            factory = { shells.createBackend(resolved, container.settings.current) }
        )
        addTab(SessionKind.LOCAL, host = null, shell = resolved, tunnelOnly = false,
            title = title, connector = connector)
    }

    override fun openHost(host: Host) {
        val kind = if (host.protocol == Protocol.TELNET) SessionKind.TELNET else SessionKind.SSH
        val connector = SessionConnector(
            name = host.displayName,
            factory = { remoteBackend(host, tunnelOnly = false) }
        )
        addTab(kind, host = host, shell = null, tunnelOnly = false,
            title = host.displayName, connector = connector)
    }

    override fun openTunnel(host: Host) {
        if (host.protocol != Protocol.SSH) {
            container.showMessage("Port forwarding needs an SSH host")
            return
        }
        // This is a warning only; the tunnel tab still opens.
        if (host.portForwards.none { it.enabled }) {
            container.showMessage("${host.displayName} has no port forwards; add them in the host settings")
        }
        val connector = SessionConnector(
            name = "tunnel-${host.displayName}",
            factory = { remoteBackend(host, tunnelOnly = true) }
        )
        addTab(SessionKind.SSH, host = host, shell = null, tunnelOnly = true,
            title = host.displayName, connector = connector)
    }

    override fun openQuickConnect(target: String) {
        val host = QuickConnect.parse(target)
        if (host == null) {
            container.showMessage("Type an address like user@host or user@host:2222")
            return
        }
        openHost(host)
    }

    override fun runSnippet(snippet: Snippet) {
        // If there's no ready terminal, focus the most recent one with a terminal, or open a shell.
        if (activeTab?.widget == null) {
            // Only tabs with a widget are considered, so tunnel tabs are never picked to receive a
            // snippet.
            val target = tabsState.value.lastOrNull { it.widget != null }
            if (target != null) select(target.id) else openLocal(null)
        }
        container.navigate(Section.TERMINALS)
        // The snippet is stored after navigating. The terminal screen picks it up once through
        // consumePendingSnippet.
        pendingSnippetState.value = snippet
    }

    override fun activeSshConnectionFor(host: Host): Session? =
        tabsState.value.firstNotNullOfOrNull { tab ->
            val backend = tab.sshBackend
            // Only a connected SSH backend for a host with the same id counts, and the first
            // matching tab in tab order wins.
            if (backend != null && tab.host?.id == host.id && backend.isConnected) {
                backend.session
            } else {
                null
            }
        }

    // ----- tab management ------------------------------------------------------

    override fun closeAll() {
        val closing = tabsState.value
        // The list and the active id are cleared first, so anything observing the flows sees no
        // tabs while the sessions are torn down.
        tabsState.value = emptyList()
        activeState.value = null

        // Terminate local shells before the tabs are disposed.
        closing
            .filter { it.kind == SessionKind.LOCAL }
            .forEach { tab -> runCatching { tab.connector.backend?.terminate() } }
        closing.forEach(::dispose)
        refreshCounts()
    }

    fun select(tabId: String) {
        val tab = tabsState.value.firstOrNull { it.id == tabId } ?: return
        activeState.value = tabId
        tab.activity = false
        // Tunnel tabs have no card, so the deck keeps showing whatever card was visible before.
        if (tab.widget != null) cards.show(deck, tabId)
        focusActive()
    }

    fun selectRelative(offset: Int) {
        val all = tabsState.value
        if (all.isEmpty()) {
            return
        }
        // With no active tab, indexOfFirst gives -1, so stepping starts from the first tab.
        val current = all.indexOfFirst { it.id == activeState.value }.coerceAtLeast(0)
        // mod wraps in both directions. With three tabs, going back from index 0 lands on index 2.
        val next = (current + offset).mod(all.size)
        select(all[next].id)
    }

    /**
     * Gives keyboard focus to the active terminal: once later on the event queue, then
     * once more after a short delay.
     */
    fun focusActive() {
        val focus = {
            activeTab?.widget?.terminalPanel?.let { panel ->
                if (!panel.isFocusOwner) panel.requestFocusInWindow()
            }
        }
        SwingUtilities.invokeLater { focus() }
        // This is a single delayed retry, not a repeating timer. Both attempts do nothing if the
        // panel already owns focus.
        Timer(FOCUS_RETRY_MS) { focus() }.apply { isRepeats = false }.start()
    }

    fun requestClose(tabId: String) {
        val tab = tabsState.value.firstOrNull { it.id == tabId } ?: return
        // A running session is not closed directly. Its id is published through closeRequest so
        // the UI can ask for confirmation first.
        if (tab.isRunning) {
            closeRequestState.value = tabId
        } else {
            close(tabId)
        }
    }

    fun dismissCloseRequest() {
        closeRequestState.value = null
    }

    fun close(tabId: String) {
        // Clears any pending confirmation for this tab so the prompt does not outlive the tab.
        if (closeRequestState.value == tabId) closeRequestState.value = null
        val all = tabsState.value
        val index = all.indexOfFirst { it.id == tabId }
        if (index < 0) return
        val tab = all[index]
        val remaining = all - tab
        tabsState.value = remaining
        if (activeState.value == tabId) {
            activeState.value = null
            // The neighbour takes the closed tab's position, clamped to the new last index.
            // Closing index 2 of three tabs selects the new index 1, and closing index 0 selects
            // the former second tab. When no tabs remain, the index is -1, getOrNull returns null
            // and no tab is active.
            remaining.getOrNull(index.coerceAtMost(remaining.lastIndex))?.let { select(it.id) }
        }
        dispose(tab)
        refreshCounts()
    }

    fun restart(tabId: String) {
        tabsState.value.firstOrNull { it.id == tabId }?.connector?.restart()
        focusActive()
    }

    fun disconnect(tabId: String) {
        tabsState.value.firstOrNull { it.id == tabId }?.connector?.disconnect()
    }

    /**
     * Sends text to the active session, as if the user had typed it (or pasted it, when
     * the running app asked for bracketed paste).
     */
    fun sendToActive(text: String, pressEnter: Boolean) {
        val tab = activeTab ?: return
        val widget = tab.widget ?: return

        // Replace CRLF before lone LF so a Windows line ending becomes one carriage return, not
        // two. For example, "a\r\nb\n" becomes "a\rb\r".
        var data = text.replace("\r\n", "\r").replace('\n', '\r')
        if (widget.panel.bracketedPaste) {
            // Only the text goes inside the paste markers. The Enter added below comes after the
            // closing marker, so the app sees it as a keypress rather than as pasted content.
            data = "\u001B[200~$data\u001B[201~"
        }
        if (pressEnter) {
            data += "\r"
        }
        val output = widget.terminalPanel.terminalOutputStream
        if (output != null) {
            output.sendString(data, true)
        } else {
            // The text is handed to the connector only when the panel has no output stream.
            tab.connector.write(data) // no output stream yet; hand it to the connector
        }
        focusActive()
    }

    fun consumePendingSnippet(): Snippet? {
        val snippet = pendingSnippetState.value
        // Clearing it here means a snippet is delivered at most once.
        pendingSnippetState.value = null
        return snippet
    }

    fun dismissContextMenu() {
        contextMenuState.value = null
        focusActive()
    }

    // ----- terminal settings ---------------------------------------------------

    /** Adjusts the font size from the keyboard (ctrl + plus / minus / 0). */
    fun zoom(direction: Int) {
        container.settings.update { settings ->
            val next = if (direction == 0) DEFAULT_FONT_SIZE else settings.fontSizeSp + direction
            // The size is clamped to 6..40, so repeated zooming stops at either end.
            settings.copy(fontSizeSp = next.coerceIn(AppSettings.MIN_FONT_SIZE, AppSettings.MAX_FONT_SIZE))
        }
    }

    /** Pushes changed settings into every open tab's widget, noting whether the font changed. */
    private fun applySettings(settings: AppSettings) {
        val previous = appliedSettings
        appliedSettings = settings
        // appliedSettings is updated even when nothing changed. When an emission equals the
        // settings already applied, no widget is touched.
        if (previous == settings) {
            return
        }

        val fontChanged = previous.fontName != settings.fontName ||
            previous.fontSizeSp != settings.fontSizeSp
        for (tab in tabsState.value) {
            tab.widget?.applySettings(fontChanged = fontChanged)
        }
    }

    private fun remoteBackend(host: Host, tunnelOnly: Boolean): TerminalBackend {
        // Re-read the host so we always use its latest saved version.
        val current = container.hosts.get(host.id) ?: host
        return when (current.protocol) {
            Protocol.SSH -> SshBackend(current, container.connector, container.prompts, tunnelOnly)
            Protocol.TELNET -> TelnetBackend(current)
        }
    }

    // ----- internals -----------------------------------------------------------

    private fun addTab(
        kind: SessionKind,
        host: Host?,
        shell: LocalShellKind?,
        tunnelOnly: Boolean,
        title: String,
        connector: SessionConnector
    ) {
        val id = newId()

        val widget = if (tunnelOnly) {
            null // tunnels have no terminal
        } else {
            createWidget(id, host?.themeOverride ?: "", connector)
        }

        val tab = TerminalTab(id, kind, host, shell, tunnelOnly, title, connector, widget)

        // Flag output arriving in a tab the user isn't looking at.
        connector.onOutput = {
            if (activeState.value != id || container.navigator.section.value != Section.TERMINALS) {
                tab.activity = true
            }
        }

        // Exit 0 of a local shell closes the tab if the local-session setting is enabled;
        // other exits keep the tab open.
        connector.onEnded = { exitCode ->
            if (kind == SessionKind.LOCAL && exitCode == 0 && container.settings.current.closeLocalSessionOnExit) {
                // The close is posted to the event queue rather than run inside the callback,
                // because close() disposes this same connector.
                SwingUtilities.invokeLater { close(id) }
            }
        }

        // Remote tabs follow the title the running application sets. Local tabs keep their
        // numbered shell title.
        if (kind != SessionKind.LOCAL) {
            (widget?.terminal as? JediTerminal)?.addApplicationTitleListener { newTitle ->
                tab.title = newTitle
            }
        }

        // This job refreshes the counts on every status change. dispose() cancels it.
        tab.statusJob = container.appScope.launch {
            connector.status.collect { refreshCounts() }
        }

        // The card is registered under the tab id, which is the key select() passes to cards.show.
        // That is why it must be added before select(id) below.
        widget?.let { deck.add(it, id) }
        tabsState.update { it + tab }
        refreshCounts()

        select(id)
        container.navigate(Section.TERMINALS)

        // Start the widget first, then the connector, telling it whether a terminal is attached.
        widget?.start()
        connector.start(widget != null)
    }

    private fun createWidget(
        tabId: String,
        themeOverride: String,
        connector: SessionConnector
    ): NoCapTermWidget {
        val provider = NoCapSettingsProvider(container.dirs, { container.settings.current }, themeOverride)
        val widget = NoCapTermWidget(provider)

        // Wire our backend into JediTerm via TtyConnector.
        widget.ttyConnector = connector

        // Chain our tab, zoom and paste shortcuts after the widget's own actions.
        widget.setNextProvider(shortcuts)

        widget.panel.onContextMenu = { point ->
            val inDeck = SwingUtilities.convertPoint(widget.panel, point, deck)
            contextMenuState.value = ContextMenuRequest(tabId, inDeck.x, inDeck.y)
        }
        return widget
    }

    private fun dispose(tab: TerminalTab) {
        tab.statusJob?.cancel()
        tab.connector.close()

        tab.widget?.let { widget ->
            deck.remove(widget)
            // A failure while closing the widget is swallowed so the deck is still revalidated and
            // repainted.
            runCatching { widget.close() }
        }
        deck.revalidate()
        deck.repaint()
    }

    private fun refreshCounts() {
        val tabs = tabsState.value
        tabCountState.value = tabs.size
        // Only SSH tabs whose status is RUNNING and that have a host count here; Telnet tabs and
        // tabs without a host are left out.
        connectedState.value = tabs
            .filter { it.kind == SessionKind.SSH && it.status.value == TabStatus.RUNNING }
            .mapNotNull { it.host?.id }
            .toSet()
    }

    private fun keys(vararg strokes: Pair<Int, Int>): List<KeyStroke> =
        strokes.map { (keyCode, modifiers) -> KeyStroke.getKeyStroke(keyCode, modifiers) }

    companion object {
        /** The font size that zoom(0) resets to. */
        const val DEFAULT_FONT_SIZE = 14

        private const val FOCUS_RETRY_MS = 200
    }
}
