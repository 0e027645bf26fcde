/*
 * Edits one host as a form of Compose state, seeded from the saved Host or, when adding, from a
 * blank Host, and writes the result back as a copy of that base. Each field is held as text or a
 * simple value while editing. Validation runs on every recomposition and gates save, but its
 * messages stay hidden until the first Save attempt. Ports, forwards and environment variables are
 * converted from text only inside save, after validation has passed. Passwords are encrypted
 * through container.secrets at save time, and an empty password field keeps the stored ciphertext.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.ForwardType
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.HostColors
import com.alnorix.terminal.data.PortForward
import com.alnorix.terminal.data.Protocol
import com.alnorix.terminal.data.ProxyConfig
import com.alnorix.terminal.data.ProxyType
import com.alnorix.terminal.data.newId
import com.alnorix.terminal.terminal.TerminalThemes
import com.alnorix.terminal.ui.components.SecretTextField
import com.alnorix.terminal.ui.components.SectionHeader
import com.alnorix.terminal.ui.theme.monoStyle

/** Why [text] is not a usable TCP port, or null when it is one. */
internal fun portError(text: String): String? =
    if (text.trim().toIntOrNull() in 1..65535) null else "Enter a port from 1 to 65535"

/** "KEY=value" lines to a map; lines without '=' are dropped, a repeated key keeps the last value. */
internal fun parseEnvironment(text: String): Map<String, String> =
    text.lines().mapNotNull { line ->
        val (k, v) = line.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
        // Splitting with limit 2 keeps any later '=' in the value, so "A=1=2" gives A to "1=2". "
        // =x" is dropped because its trimmed key is empty, and "PATH= /bin " gives PATH to "/bin".
        k.trim().takeIf { it.isNotEmpty() }?.let { it to v.trim() }
    }.toMap()

/** One port forward as the form edits it: ports stay text until the host is saved. */
private data class ForwardForm(
    val id: String,
    val type: ForwardType,
    val bindAddress: String,
    val bindPort: String,
    val destinationHost: String,
    val destinationPort: String,
    val enabled: Boolean,
) {
    // A dynamic forward picks its destination per connection, so only its bind port is checked.
    val bindPortError get() = portError(bindPort)
    // Both checks reuse portError, so a blank port is an error too: a new forward starts with
    // empty ports, and they must be filled in before saving.
    val destinationPortError get() = if (type == ForwardType.DYNAMIC) null else portError(destinationPort)

    // Called only after validation, so bindPort always parses here. destinationPort may be blank
    // or junk for a dynamic forward, and then it becomes 0.
    fun toPortForward() = PortForward(
        id = id,
        type = type,
        bindAddress = bindAddress.trim(),
        bindPort = bindPort.trim().toInt(),
        destinationHost = destinationHost.trim(),
        destinationPort = destinationPort.trim().toIntOrNull() ?: 0,
        enabled = enabled,
    )
}

/**
 * Turns saved ports back into text for editing; a dynamic forward's destination fields come along
 * unchanged.
 */
private fun PortForward.toForm() = ForwardForm(
    id, type, bindAddress, bindPort.toString(), destinationHost, destinationPort.toString(), enabled,
)

/**
 * Form to add a host ([host] null) or edit the saved host with that id. Save writes through
 * container.hosts; while a field is wrong its error is shown and nothing is saved. Passwords are
 * never shown again: an empty password field keeps the saved one.
 */
@Composable
fun HostEditorScreen(container: AppContainer, host: String?, onDone: () -> Unit) {
    // Keyed on the host id, so opening another host loads that host's record; existing is null
    // when adding.
    val existing = remember(host) { container.hosts.get(host) }
    // Remembered, so a new host keeps one id from first composition to save.
    val base = remember(existing) { existing ?: Host(hostname = "", username = "") }
    // Collected so the jump host, key and identity menus follow changes made elsewhere while the
    // form is open.
    val hosts by container.hosts.hosts.collectAsState()
    val keys by container.keys.keys.collectAsState()
    val identities by container.identities.identities.collectAsState()

    var label by remember { mutableStateOf(base.label) }
    var hostname by remember { mutableStateOf(base.hostname) }
    var port by remember { mutableStateOf(base.port.toString()) }
    var username by remember { mutableStateOf(base.username) }
    var protocol by remember { mutableStateOf(base.protocol) }
    var group by remember { mutableStateOf(base.group) }
    var tags by remember { mutableStateOf(base.tags.joinToString(", ")) }
    var color by remember { mutableStateOf(base.color) }
    // Starts empty even for a saved host: only ciphertext is stored, and it is never decrypted
    // into the form.
    var password by remember { mutableStateOf("") }
    var keyId by remember { mutableStateOf(base.keyId) }
    var identityId by remember { mutableStateOf(base.identityId) }
    var jumpHostId by remember { mutableStateOf(base.jumpHostId) }
    var agentForwarding by remember { mutableStateOf(base.agentForwarding) }
    // Shows the saved map as KEY=value lines, the same format parseEnvironment reads back on save.
    var environment by remember { mutableStateOf(base.environment.entries.joinToString("\n") { "${it.key}=${it.value}" }) }
    // The proxy fields get defaults even when no proxy is saved, so turning the checkbox on starts
    // from SOCKS5 on port 1080.
    var proxyOn by remember { mutableStateOf(base.proxy != null) }
    var proxyType by remember { mutableStateOf(base.proxy?.type ?: ProxyType.SOCKS5) }
    var proxyHost by remember { mutableStateOf(base.proxy?.hostname ?: "") }
    var proxyPort by remember { mutableStateOf(base.proxy?.port?.toString() ?: "1080") }
    var proxyUser by remember { mutableStateOf(base.proxy?.username ?: "") }
    var proxyPassword by remember { mutableStateOf("") }
    var startupCommand by remember { mutableStateOf(base.startupCommand) }
    var keepAlive by remember { mutableStateOf(base.keepAliveSeconds.toString()) }
    var compression by remember { mutableStateOf(base.compression) }
    var terminalType by remember { mutableStateOf(base.terminalType) }
    var themeOverride by remember { mutableStateOf(base.themeOverride) }
    // A snapshot list, so adding, removing or replacing a forward recomposes the section. Entries
    // are replaced whole through copy and never changed in place.
    val forwards = remember { mutableStateListOf(*base.portForwards.map { it.toForm() }.toTypedArray()) }
    // Errors show once Save has been pressed, so an empty new form is not all red.
    var attempted by remember { mutableStateOf(false) }

    // Recomputed from the current text on every recomposition, so valid always matches what is on
    // screen.
    val hostnameError = if (hostname.isBlank()) "Enter a host name or address" else null
    val usernameError = if (username.isBlank()) "Enter a user name" else null
    val portErr = portError(port)
    // The proxy port only counts while the proxy is on; a bad port in the hidden proxy fields does
    // not block saving.
    val proxyPortError = if (proxyOn) portError(proxyPort) else null
    // Every forward must pass its checks, whether it is enabled or not.
    val valid = listOf(hostnameError, usernameError, portErr, proxyPortError).all { it == null } &&
        forwards.all { it.bindPortError == null && it.destinationPortError == null }

    // Turning the proxy off saves null and drops any stored proxy password. Otherwise an empty
    // proxy password keeps base.proxy's, which is null if the host had no proxy before. A blank
    // terminal type is saved as xterm-256color, and keep-alive text that does not parse is saved
    // as 0.
    fun save() {
        // Set before the check, so a failed attempt turns on the error messages and the hint at
        // the bottom of the form.
        attempted = true
        // This guards every toInt below: the port, the proxy port and all forward bind ports have
        // been checked by now.
        if (!valid) return
        // Copying base keeps its id and every field the form does not show. Tags split on commas
        // and drop blanks, so "web, prod,,db" gives web, prod and db.
        container.hosts.save(
            base.copy(
                label = label.trim(),
                hostname = hostname.trim(),
                port = port.trim().toInt(),
                username = username.trim(),
                protocol = protocol,
                group = group.trim(),
                tags = tags.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                color = color,
                encryptedPassword = if (password.isNotEmpty()) container.secrets.encryptString(password) else base.encryptedPassword,
                keyId = keyId,
                identityId = identityId,
                jumpHostId = jumpHostId,
                agentForwarding = agentForwarding,
                environment = parseEnvironment(environment),
                proxy = if (!proxyOn) null else ProxyConfig(
                    type = proxyType,
                    hostname = proxyHost.trim(),
                    port = proxyPort.trim().toInt(),
                    username = proxyUser.trim(),
                    encryptedPassword = if (proxyPassword.isNotEmpty()) container.secrets.encryptString(proxyPassword) else base.proxy?.encryptedPassword,
                ),
                startupCommand = startupCommand,
                keepAliveSeconds = keepAlive.toIntOrNull() ?: 0,
                compression = compression,
                terminalType = terminalType.trim().ifEmpty { "xterm-256color" },
                themeOverride = themeOverride,
                portForwards = forwards.map { it.toPortForward() },
            ),
        )
        // onDone runs only after a successful save; a failed attempt keeps the form open.
        onDone()
    }

    // Hides an error until Save has been pressed once; after that, errors follow the fields live.
    fun shown(error: String?) = error.takeIf { attempted }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Leaves without saving, so unsaved edits are lost.
            IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(
                if (existing == null) "New host" else "Edit host",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 8.dp).weight(1f),
            )
            // The header's Save calls the same save as Enter in either password field.
            Button(onClick = ::save) { Text("Save") }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Caps the form at 700 dp and centres it on wide windows; the whole form scrolls as
            // one column.
            Column(
                Modifier.widthIn(max = 700.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            ) {
                SectionHeader("Connection")
                FormField("Label", label, { label = it }, placeholder = "Shown instead of user@host")
                FormField("Host name", hostname, { hostname = it }, error = shown(hostnameError), mono = true)
                FormField("Port", port, { port = it }, error = shown(portErr), mono = true)
                FormField("Username", username, { username = it }, error = shown(usernameError))
                ChoiceField("Protocol", Protocol.entries, protocol, { it.name }) {
                    // A port left at the old protocol's default follows the new protocol.
                    if (port.trim() == protocol.defaultPort.toString()) port = it.defaultPort.toString()
                    protocol = it
                }
                FormField("Group", group, { group = it })
                FormField("Tags", tags, { tags = it }, placeholder = "Comma separated")
                // An empty colour value is labelled None.
                ChoiceField("Colour", HostColors.all, color, { it.ifEmpty { "None" } }) { color = it }

                SectionHeader("Authentication")
                Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    // The label shows whether a password is already stored, and Enter here saves
                    // the whole form.
                    SecretTextField(
                        password, { password = it },
                        if (base.encryptedPassword != null) "Password (saved; empty keeps it)" else "Password",
                        onSubmit = ::save,
                    )
                }
                // null heads the list as the None choice. An id whose key is no longer listed also
                // shows as None but stays selected.
                ChoiceField("Key", listOf(null) + keys.map { it.id }, keyId, { id -> keys.find { it.id == id }?.name ?: "None" }) { keyId = it }
                ChoiceField("Identity", listOf(null) + identities.map { it.id }, identityId, { id -> identities.find { it.id == id }?.name ?: "None" }) { identityId = it }
                // A host cannot jump through itself.
                val jumpHosts = hosts.filter { it.id != base.id }
                // Options are labelled with each host's displayName; null means no jump host.
                ChoiceField("Jump host", listOf(null) + jumpHosts.map { it.id }, jumpHostId, { id -> jumpHosts.find { it.id == id }?.displayName ?: "None" }) { jumpHostId = it }
                CheckRow("Agent forwarding", agentForwarding) { agentForwarding = it }

                SectionHeader("Proxy")
                // Unchecking hides the proxy fields but keeps their text, so checking the box
                // again brings it back while the screen stays open.
                CheckRow("Connect through a proxy", proxyOn) { proxyOn = it }
                if (proxyOn) {
                    ChoiceField("Proxy type", ProxyType.entries, proxyType, { it.name }) { proxyType = it }
                    FormField("Proxy host", proxyHost, { proxyHost = it }, mono = true)
                    FormField("Proxy port", proxyPort, { proxyPort = it }, error = shown(proxyPortError), mono = true)
                    FormField("Proxy user", proxyUser, { proxyUser = it })
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        SecretTextField(
                            proxyPassword, { proxyPassword = it },
                            if (base.proxy?.encryptedPassword != null) "Proxy password (saved; empty keeps it)" else "Proxy password",
                            onSubmit = ::save,
                        )
                    }
                }

                SectionHeader("Session")
                FormField("Startup command", startupCommand, { startupCommand = it }, mono = true)
                // Only digits are taken; 0 turns keep-alive off.
                FormField("Keep-alive seconds", keepAlive, { text -> keepAlive = text.filter { it.isDigit() } })
                CheckRow("Compression", compression) { compression = it }
                FormField("Terminal type", terminalType, { terminalType = it }, mono = true)
                // The empty string is the Default choice and means no override.
                ChoiceField("Terminal theme", listOf("") + TerminalThemes.all.map { it.name }, themeOverride, { it.ifEmpty { "Default" } }) { themeOverride = it }
                FormField("Environment variables", environment, { environment = it }, placeholder = "KEY=value, one per line", singleLine = false, mono = true)

                SectionHeader("Port forwards")
                // update replaces the entry at its index. After a removal the indexes shift, and
                // the Forward n labels renumber with them.
                forwards.forEachIndexed { index, f ->
                    fun update(changed: ForwardForm) { forwards[index] = changed }
                    Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = f.enabled, onCheckedChange = { update(f.copy(enabled = it)) })
                        Text("Forward ${index + 1}", modifier = Modifier.weight(1f))
                        IconButton(onClick = { forwards.removeAt(index) }) { Icon(Icons.Filled.Delete, "Remove forward") }
                    }
                    // Shows the first letter and the lower-case name, so LOCAL reads "L (local)".
                    ChoiceField("Type", ForwardType.entries, f.type, { it.name.first() + " (" + it.name.lowercase() + ")" }) { update(f.copy(type = it)) }
                    FormField("Bind address", f.bindAddress, { update(f.copy(bindAddress = it)) }, mono = true)
                    FormField("Bind port", f.bindPort, { update(f.copy(bindPort = it)) }, error = shown(f.bindPortError), mono = true)
                    // A dynamic forward hides its destination fields; their text stays in the form
                    // and is still saved.
                    if (f.type != ForwardType.DYNAMIC) {
                        FormField("Destination host", f.destinationHost, { update(f.copy(destinationHost = it)) }, mono = true)
                        FormField("Destination port", f.destinationPort, { update(f.copy(destinationPort = it)) }, error = shown(f.destinationPortError), mono = true)
                    }
                }
                // A new forward is enabled, of type LOCAL and bound to 127.0.0.1. Its ports are
                // blank and must be filled in before the form will save.
                OutlinedButton(
                    onClick = { forwards += ForwardForm(newId(), ForwardType.LOCAL, "127.0.0.1", "", "", "", true) },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                ) { Text("Add forward") }
                // Points the user to the marked fields, which may be scrolled out of view.
                if (attempted && !valid) {
                    Text(
                        "Fix the marked fields to save",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }
        }
    }
}

/**
 * A padded, full-width text field. Multi-line fields start at three lines, and mono switches to
 * the monospaced style used for hosts, ports and commands.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    error: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    mono: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        textStyle = if (mono) monoStyle else MaterialTheme.typography.bodyLarge,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** A labelled button that opens a menu of [options]. */
@Composable
private fun <T> ChoiceField(label: String, options: List<T>, selected: T, optionLabel: (T) -> String, onSelect: (T) -> Unit) {
    // Each field has its own menu-open state; choosing an option closes the menu before onSelect
    // runs.
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label)
        Box {
            TextButton(onClick = { open = true }) { Text(optionLabel(selected)) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = { open = false; onSelect(option) })
                }
            }
        }
    }
}

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}
