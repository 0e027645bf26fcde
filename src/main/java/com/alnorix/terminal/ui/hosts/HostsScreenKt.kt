package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.ui.components.appIcon
import kotlinx.coroutines.CoroutineScope

// Header item of the hosts list: app icon, title, open-local and new-host
// buttons, and the overflow menu.
@Composable
private fun LazyItemScope.HostsHeader(
    container: AppContainer,
    editing: MutableState<String?>,
    menu: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description has accessibility services skip the icon, since the title beside it
        // names the app.
        Image(
            bitmap = appIcon,
            contentDescription = null,
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)),
        )
        // weight(1f) gives the title all the width left over, so the buttons and the menu icon
        // stay at the right edge however long the title is.
        Text(
            "No Cap Terminal",
            modifier = Modifier.padding(start = 12.dp).weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        OutlinedButton(onClick = { container.launcher.openLocal() }) {
            Text("Local")
        }
        // An empty editing value opens the form for a new host.
        Box(modifier = Modifier.padding(start = 8.dp)) {
            Button(onClick = { editing.value = "" }) {
                Text("New host")
            }
        }
        // Overflow menu
        Box {
            IconButton(onClick = { menu.value = true }) {
                Icon(Icons.Default.MoreVert, "More")
            }
            // The menu anchors to the enclosing Box, so it drops from the icon. Its open state
            // lives in the caller's MutableState, and tapping outside or pressing back sets it
            // false.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // Gets the same menu state and scope as this header.
                HostsMenuContent(scope, container, menu)
            }
        }
    }
}
