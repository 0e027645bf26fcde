/*
 * Renders one row of the key list. It takes the key at the given index and counts the hosts whose
 * keyId matches it. It then passes the key and the shared exporting, renaming and deleting states
 * to remembered action objects, which go to KeyRow.
 */
package com.alnorix.terminal.ui.keys

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.data.SshKey

/** One row of the key list, with the per-key callbacks remembered per key. */
internal class KeyListItem(
    private val items: List<SshKey>,
    private val container: AppContainer,
    private val hosts: State<List<Host>>,
    private val exporting: MutableState<SshKey?>,
    private val renaming: MutableState<SshKey?>,
    private val deleting: MutableState<SshKey?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val key = items[index]
        // This is recomputed on each recomposition. For example, three hosts that reference this
        // key give 3, and none gives 0.
        val hostCount = hosts.value.count { it.keyId == key.id }
        // Keying remember on the key means that a different key at this index gets fresh actions
        // instead of ones bound to the previous key.
        val onCopyPublicKey = remember(key, container) { CopyPublicKeyAction(key, container) }
        val onExport = remember(key) { ExportKeyAction(key, exporting) }
        val onRename = remember(key) { RenameKeyAction(key, renaming) }
        val onDelete = remember(key) { DeleteKeyAction(key, deleting) }
        KeyRow(key, hostCount, onCopyPublicKey, onExport, onRename, onDelete)
    }
}
