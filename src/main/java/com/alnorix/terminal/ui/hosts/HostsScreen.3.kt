package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.SshConfigImporter
import com.alnorix.terminal.ui.components.chooseFileToOpen
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.collections.emptyList

/** Items of the hosts screen's overflow menu: a container action and the ssh config import. */
@Composable
private fun ColumnScope.HostsDropdownItems(
    scope: CoroutineScope,
    container: AppContainer,
    menuExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Relay restriction profile") },
        onClick = remember(scope, container) {
            { dropdownItemAction(container, menuExpanded, scope) }
        },
        leadingIcon = { Icon(Icons.Filled.Settings, contentDescription = null) },
    )
    // This handler is remembered without keys, so it keeps the scope, container and menu state
    // from the first composition even if later ones pass different values.
    DropdownMenuItem(
        text = { Text("Import ssh config") },
        onClick = remember {
            {
                setMenuExpanded(menuExpanded, false)
                // Start the chooser in the default ssh config directory when it exists.
                val parent = SshConfigImporter.defaultConfigFile().parentFile
                // Null when the default config's parent is missing or is not a directory; the
                // chooser then gets no start directory.
                val start = parent?.takeIf { it.isDirectory }
                val file = chooseFileToOpen("Import ssh config", emptyList(), start)
                // A null result from the chooser leaves the hosts untouched.
                if (file != null) importConfig(scope, container, file)
            }
        },
        leadingIcon = {
            Icon(Icons.Filled.FileOpen, contentDescription = "Import ssh config")
        },
    )
}
