/*
 * Shows the wrapped content only after a PIN check when the app-lock setting is on and a PIN is
 * stored; otherwise it shows the content straight away. The unlocked flag is remembered state, not
 * persisted, so it resets whenever this composable leaves composition.
 */
package com.alnorix.terminal.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.ui.components.SecretTextField
import com.alnorix.terminal.ui.components.AppIcon

@Composable
fun AppLockGate(container: AppContainer, content: @Composable () -> Unit) {
    // Collecting the settings as state recomposes the gate on change, so turning the lock off
    // reveals the content at once.
    val settings by container.settings.settings.collectAsState()
    // remember keeps one PinStore per composition instead of building one on every recomposition.
    val store = remember { PinStore(container.dirs) }
    var unlocked by remember { mutableStateOf(false) }

    // Show the app directly unless the lock is enabled, a PIN exists and it has not been entered yet
    if (!settings.appLock || !store.isSet() || unlocked) {
        content()
        return
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(AppIcon, null, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)))
            Text("No Cap Terminal is locked", style = MaterialTheme.typography.titleLarge)
            var pin by remember { mutableStateOf("") }
            var wrong by remember { mutableStateOf(false) }

            fun tryUnlock() {
                // A wrong PIN clears the field and raises the error flag, and typing again clears
                // the error in the change handler below.
                if (store.check(pin.toCharArray())) unlocked = true else { wrong = true; pin = "" }
            }

            SecretTextField(pin, { pin = it; wrong = false }, "PIN", Modifier.widthIn(max = 280.dp),
                error = if (wrong) "Wrong PIN" else null, takeFocus = true, onSubmit = ::tryUnlock)
            // The button needs a non-empty PIN, and the field's submit action runs the same check.
            Button(onClick = ::tryUnlock, enabled = pin.isNotEmpty()) { Text("Unlock") }
        }
    }
}
