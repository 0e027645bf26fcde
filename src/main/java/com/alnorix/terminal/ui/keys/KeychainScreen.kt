/*
 * Shows the SSH keychain and runs its actions: generate, import, export, rename and delete.
 * KeychainScreen collects the keys and hosts from the container and keeps one remembered state per
 * dialog. Setting a state shows its dialog, and clearing it closes the dialog. An import reads the
 * file, parses it off the main thread through importKeyResult, and then either stores the key with
 * saveKey or keeps the bytes in pending so it can ask for a passphrase. That request repeats until
 * the import succeeds or is cancelled. Generation runs inside GenerateKeyDialog, and export
 * decrypts the stored private key and writes it with writeAtomically on the IO dispatcher.
 */
package com.alnorix.terminal.ui.keys

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.SshKey
import com.alnorix.terminal.data.writeAtomically
import com.alnorix.terminal.ssh.KeyAlgorithm
import com.alnorix.terminal.ssh.KeyMaterial
import com.alnorix.terminal.ssh.PassphraseRequiredException
import com.alnorix.terminal.ui.components.ConfirmDialog
import com.alnorix.terminal.ui.components.EmptyState
import com.alnorix.terminal.ui.components.SecretTextField
import com.alnorix.terminal.ui.components.TextFieldDialog
import com.alnorix.terminal.ui.components.chooseFileToOpen
import com.alnorix.terminal.ui.components.chooseFileToSave
import com.alnorix.terminal.ui.theme.monoStyle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The keychain: generated and imported SSH keys. [renderEmbedded] leaves the title out, for the
 * Vault's tabs. [chooseImport] and [chooseExport] pick the files (the system file dialogs).
 */
@Composable
fun KeychainScreen(
    container: AppContainer,
    renderEmbedded: Boolean = false,
    chooseImport: () -> File? = { chooseFileToOpen("Import a private key") },
    chooseExport: (SshKey) -> File? = { chooseFileToSave("Export private key", it.name) },
) {
    val keys by container.keys.keys.collectAsState()
    // hosts is kept as the State object instead of being unwrapped, and is handed to KeyListItem
    // as it is.
    val hosts = container.hosts.hosts.collectAsState()
    // exporting, renaming and deleting are MutableState objects because KeyListItem receives them
    // and the rows set them. generating and pending are delegates that only this function writes.
    val exporting = remember { mutableStateOf<SshKey?>(null) }
    val renaming = remember { mutableStateOf<SshKey?>(null) }
    val deleting = remember { mutableStateOf<SshKey?>(null) }
    var generating by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<PendingImport?>(null) }
    val scope = rememberCoroutineScope()

    // Saves the parsed key; a key that needs a passphrase (again, if it was empty or wrong) waits
    // in pending for it.
    fun importKey(name: String, privateKey: ByteArray, passphrase: String?) {
        // The scope belongs to this composition, so an import still running is cancelled if the
        // screen leaves.
        scope.launch {
            // Parsing runs on Dispatchers.Default. The result comes back as a Result, so a parse
            // failure reaches onFailure as a value instead of being thrown here.
            withContext(Dispatchers.Default) { importKeyResult(privateKey, passphrase, name) }
                .onSuccess { material ->
                    saveKey(container, name, material, passphrase)
                    // Clearing pending only after the save closes the passphrase dialog once the
                    // key is stored.
                    pending = null
                    container.showMessage("Key $name imported")
                }
                .onFailure { e ->
                    when {
                        // The checks run in this order. With passphrase null, a
                        // PassphraseRequiredException asks for a passphrase with no error shown,
                        // and any other error is shown as a message. With a passphrase given,
                        // PassphraseRequiredException asks again without the "Wrong passphrase"
                        // text, and any other failure asks again with it.
                        e is PassphraseRequiredException -> pending = PendingImport(name, privateKey)
                        passphrase != null -> pending = PendingImport(name, privateKey, wrongPassphrase = true)
                        else -> container.showMessage(e.message ?: "Import failed")
                    }
                }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // renderEmbedded only drops this title. The buttons, the list and the dialogs are the same
        // either way.
        if (!renderEmbedded) {
            Text(
                "Keychain",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
            )
        }
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(onClick = { generating = true }) {
                Icon(Icons.Default.Add, null)
                Text("Generate key")
            }
            // chooseImport returns null when the user cancels, and then nothing happens.
            OutlinedButton(onClick = {
                val file = chooseImport()
                if (file != null) {
                    // The file name becomes the key's name. For example, importing id_ed25519
                    // stores a key named "id_ed25519" and shows "Key id_ed25519 imported".
                    loadKeyBytes(file)
                        .onSuccess { importKey(file.name, it, null) }
                        .onFailure { container.showMessage(it.message ?: "Cannot read ${file.name}") }
                }
            }) { Text("Import key") }
        }
        if (keys.isEmpty()) {
            EmptyState(
                icon = Icons.Default.Key,
                title = "No keys yet",
                body = "Generate a key or import a private key file (OpenSSH, PEM or PuTTY).",
            )
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // The row renderer is built once for each build of the list content and is then
                // called with the item scope and an index for every row.
                val item = KeyListItem(keys, container, hosts, exporting, renaming, deleting)
                // Items are keyed by SshKey.id, so a row's remembered menu state stays with its
                // key when the list changes. The key lambda casts each item to SshKey.
                items(
                    count = keys.size,
                    key = ItemKeyFunction({ (it as SshKey).id }, keys),
                    contentType = ContentTypeAccessor(NullKeyFunction, keys),
                ) { index -> item(this, index) }
            }
        }
    }

    // onGenerate is a suspend function. It generates the key material on Dispatchers.Default and
    // saves it after returning from that context. It does not reset generating; onDismiss does
    // that, and GenerateKeyDialog passes onDismiss on to its job.
    if (generating) {
        GenerateKeyDialog(
            onGenerate = { name, algorithm, passphrase, comment ->
                val material = withContext(Dispatchers.Default) { generateKeyMaterial(algorithm, comment, passphrase) }
                saveKey(container, name, material, passphrase)
            },
            onDismiss = { generating = false },
        )
    }

    pending?.let { waiting ->
        // Keyed on the pending import, so a repeated question starts from an empty field.
        var passphrase by remember(waiting) { mutableStateOf("") }
        // The Import button and the field's submit action share this lambda. On failure, importKey
        // replaces pending, so the dialog asks again with the flag for the new attempt.
        val submit = { importKey(waiting.name, waiting.privateKey, passphrase) }
        // Dismissing or cancelling sets pending to null. This drops the held key bytes, and the
        // import is abandoned.
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Passphrase for ${waiting.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("This key is protected by a passphrase.")
                    SecretTextField(
                        passphrase, { passphrase = it }, "Passphrase",
                        error = if (waiting.wrongPassphrase) "Wrong passphrase" else null,
                        onSubmit = submit,
                    )
                }
            },
            confirmButton = { TextButton(onClick = submit) { Text("Import") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Cancel") } },
        )
    }

    // The file dialog blocks until it closes; the state is cleared last, as clearing it restarts
    // this effect.
    LaunchedEffect(exporting.value) {
        // A null value, including the reset at the end of this effect, ends the effect without
        // doing anything.
        val key = exporting.value ?: return@LaunchedEffect
        // chooseExport returns null when the save dialog is cancelled. In that case nothing is
        // decrypted or written, and only the reset below runs.
        chooseExport(key)?.let { file ->
            runCatching { withContext(Dispatchers.IO) { file.writeAtomically(container.secrets.decrypt(key.encryptedPrivateKey)) } }
                .onSuccess { container.showMessage("Private key saved to ${file.name}") }
                .onFailure { container.showMessage("Export failed: ${it.message}") }
        }
        exporting.value = null
    }

    // The new name is trimmed before saving, so "  work  " is stored as "work". A blank name is
    // rejected by isValid.
    renaming.value?.let { key ->
        TextFieldDialog(
            title = "Rename key",
            label = "Name",
            initialValue = key.name,
            onConfirm = { container.keys.save(key.copy(name = it.trim())) },
            onDismiss = { renaming.value = null },
            confirmLabel = "Rename",
            isValid = String::isNotBlank,
        )
    }

    // The delete message tells the user that hosts and identities using the key are detached from
    // it.
    deleting.value?.let { key ->
        ConfirmDialog(
            title = "Delete ${key.name}?",
            message = "The key is removed from the keychain. Hosts and identities that use it are detached from it.",
            confirmLabel = "Delete",
            onConfirm = {
                container.keys.delete(key.id)
                container.hosts.clearKeyReferences(key.id)
                container.identities.clearKeyReferences(key.id)
            },
            onDismiss = { deleting.value = null },
            destructive = true,
        )
    }
}

/** Stores a key with its private key, and any passphrase, encrypted by the app's secrets. */
private fun saveKey(container: AppContainer, name: String, material: KeyMaterial, passphrase: String?) {
    // Builds a new SshKey record from the parsed or generated material. The encrypted passphrase
    // is stored only when one was given, and is null otherwise.
    container.keys.save(
        SshKey(
            name = name,
            type = material.type,
            publicKey = material.publicKey,
            fingerprint = material.fingerprint,
            encryptedPrivateKey = container.secrets.encrypt(material.privateKey),
            encryptedPassphrase = passphrase?.let(container.secrets::encryptString),
        )
    )
}

/** One key: name, type and fingerprint, how many hosts use it; copy public key and a menu. */
@Composable
internal fun KeyRow(
    key: SshKey,
    hostCount: Int,
    onCopyPublicKey: () -> Unit,
    onExport: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // The menu-open flag is remembered per row. Because the list is keyed by id, the flag stays
    // with its key.
    var menu by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(key.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Column {
                Text("${key.type}  ${key.fingerprint}", style = monoStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The usage line only appears when at least one host uses the key. A count of 1
                // reads "Used by 1 host", and 3 reads "Used by 3 hosts".
                if (hostCount > 0) {
                    Text(
                        if (hostCount == 1) "Used by 1 host" else "Used by $hostCount hosts",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        leadingContent = { Icon(Icons.Default.Key, null) },
        trailingContent = {
            Row {
                IconButton(onClick = onCopyPublicKey) { Icon(Icons.Default.ContentCopy, contentDescription = "Copy public key") }
                Box {
                    IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each item closes the menu first and then calls its callback, which sets
                        // the screen state that opens the matching dialog or export.
                        DropdownMenuItem(text = { Text("Export private key") }, onClick = { menu = false; onExport() })
                        DropdownMenuItem(text = { Text("Rename") }, onClick = { menu = false; onRename() })
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; onDelete() })
                    }
                }
            }
        },
    )
}

/** Name, algorithm, optional passphrase and comment of a new key; stays open on a failure. */
@Composable
private fun GenerateKeyDialog(
    onGenerate: suspend (name: String, algorithm: KeyAlgorithm, passphrase: String?, comment: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog's fields start empty, with ED25519 selected, and are remembered only while the
    // dialog stays open.
    val name = remember { mutableStateOf("") }
    val algorithm = remember { mutableStateOf(KeyAlgorithm.ED25519) }
    val passphrase = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A name of "  " gives ok false, and so does a generation that is already running. Both the
    // Generate button and the passphrase field's submit depend on ok.
    val ok = name.value.isNotBlank() && !working.value
    val submit = {
        if (ok) {
            // Setting working first disables both buttons and blocks outside dismissal. Clearing
            // error removes the message from any earlier failed attempt.
            working.value = true
            error.value = null
            // The job receives the error and working states themselves, so it can write the result
            // back to them. That is how the dialog stays open on a failure.
            scope.launch { generateKeyDialogJob(onGenerate, onDismiss, name, algorithm, passphrase, comment, error, working) }
        }
    }
    // Tapping outside or pressing back is ignored while a key is being generated.
    AlertDialog(
        onDismissRequest = { if (!working.value) onDismiss() },
        title = { Text("New SSH key") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KeyTextField(name, "Name")
                Box {
                    OutlinedButton(onClick = { menu = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(algorithm.value.label)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // One menu item is listed for each KeyAlgorithm constant, in declaration
                        // order. Picking one sets the algorithm and closes the menu.
                        KeyAlgorithm.entries.forEach {
                            DropdownMenuItem(text = { Text(it.label) }, onClick = { algorithm.value = it; menu = false })
                        }
                    }
                }
                // Pressing the keyboard's submit key in the passphrase field runs the same submit
                // as the Generate button, including the ok check.
                SecretTextField(passphrase.value, { passphrase.value = it }, "Passphrase (optional)", onSubmit = submit)
                KeyTextField(comment, "Comment (optional)")
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = submit, enabled = ok) { Text(if (working.value) "Generating…" else "Generate") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !working.value) { Text("Cancel") } },
    )
}

/**
 * A single-line field that writes each change straight into the given state.
 */
@Composable
private fun KeyTextField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
