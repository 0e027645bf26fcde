/*
 * Builds the ordered list of context-menu entries for one terminal tab. Each entry's click handler
 * captures the tab, its widget, the session manager or one of the two constructor callbacks, so
 * entries act on that tab alone. The full flag gates the SFTP, port-forward and zoom entries, and
 * separatorBefore marks where each new group starts.
 */
package com.alnorix.terminal.ui.terminal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material.icons.outlined.RestartAlt
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.terminal.SessionKind
import com.alnorix.terminal.terminal.SessionManager
import com.alnorix.terminal.terminal.TerminalTab

/**
 * The entries offered on the terminal context menu, grouped by section. The
 * clipboard/editing group appears when the tab has a terminal widget; the
 * remote and integration groups only appear when they apply to the session.
 */
internal class TerminalActions(
    private val container: AppContainer,
    private val manager: SessionManager,
    private val showDialog: (TerminalDialog) -> Unit,
    private val saveOutput: (TerminalTab) -> Unit,
) {
    /**
     * Entries are appended in a fixed order, so their position in the returned list follows the
     * order of these steps.
     */
    fun forTab(tab: TerminalTab, full: Boolean): List<MenuEntry> {
        val items = ArrayList<MenuEntry>()
        val widget = tab.widget
        // Actions on the drawn terminal panel, only when the tab has a widget.
        if (widget != null) {
            items += MenuEntry("Copy", Icons.Filled.ContentCopy, "Ctrl+Shift+C") {
                widget.panel.copySelection()
            }
            items += MenuEntry("Paste", Icons.Filled.ContentPaste, "Ctrl+Shift+V") {
                widget.panel.runAction("Paste")
            }
            items += MenuEntry("Select all", Icons.Filled.SelectAll, "Ctrl+Shift+A") {
                widget.panel.selectAll()
            }
            items += MenuEntry("Find…", Icons.Filled.Search, "Ctrl+Shift+F") {
                widget.showFind()
            }
            items += MenuEntry("Clear", Icons.Filled.ClearAll) {
                widget.panel.runAction("Clear")
            }
            items += MenuEntry("Save output to file…", Icons.Filled.Save) { saveOutput(tab) }
            items += MenuEntry(
                "Snippets…", Icons.Filled.Code, separatorBefore = true,
            ) { showDialog(TerminalDialog.Snippets) }
        }
        // The tab's host is kept only if it uses SSH and the container still holds a host under
        // its id; an SSH tab whose saved host is gone gets no SFTP entry.
        val host = tab.host?.takeIf {
            it.protocol == Protocol.SSH && container.hosts.get(it.id) != null
        }
        if (full && host != null) {
            // With no widget above it, this entry opens the list's remote group and takes the
            // separator; otherwise it follows Snippets, which already carries one.
            items += MenuEntry(
                "SFTP files", Icons.Filled.FolderOpen,
                separatorBefore = widget == null,
            ) { container.navigator.openSftp(host.id) }
        }
        // This checks the session kind rather than the saved host, so Port forwards can appear
        // even when the SFTP entry does not.
        if (full && tab.kind == SessionKind.SSH) {
            items += MenuEntry("Port forwards", Icons.Filled.SwapHoriz) {
                showDialog(TerminalDialog.Forwards(tab))
            }
        }
        // Zoom only applies to tabs with a terminal widget.
        if (full && widget != null) {
            // The zoom step is +1 to enlarge, -1 to shrink and 0 to return to the default size.
            items += MenuEntry(
                "Zoom in", Icons.Filled.ZoomIn, "Ctrl+=", separatorBefore = true,
            ) { manager.zoom(+1) }
            items += MenuEntry("Zoom out", Icons.Filled.ZoomOut, "Ctrl+-") {
                manager.zoom(-1)
            }
            items += MenuEntry("Default size", Icons.Filled.FormatSize, "Ctrl+0") {
                manager.zoom(0)
            }
        }
        // Always added; both labels call restart, and only the wording changes for remote tabs.
        items += MenuEntry(
            if (tab.isRemote) "Reconnect" else "Restart shell",
            Icons.Outlined.RestartAlt, separatorBefore = true,
        ) { manager.restart(tab.id) }
        // Disconnect is offered only while a remote tab is still running.
        if (tab.isRemote && tab.isRunning) {
            items += MenuEntry("Disconnect", Icons.Filled.LinkOff) {
                manager.disconnect(tab.id)
            }
        }
        items += MenuEntry("Close tab", Icons.Filled.Close, "Ctrl+Shift+W") {
            manager.requestClose(tab.id)
        }
        // The shortest list has two entries: a local tab with no widget and full set to false gets
        // only Restart shell and Close tab.
        return items
    }
}
