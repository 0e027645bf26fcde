/*
 * Renders one entry of a lazy hosts list by taking the host at the given index and passing it to
 * HostRow with its callbacks. Each callback is an action object built inside remember, keyed on
 * the host and the inputs it receives, so recomposition reuses it until those keys change. The
 * caller owns the editing, selection and pending-delete states and the focus requester, and this
 * class hands them on to the actions.
 */
package com.alnorix.terminal.ui.hosts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host

/**
 * Content of one entry in the hosts list: a [HostRow] whose callbacks are
 * remembered per host.
 */
class HostItemContent(
    private val items: List<Host>,
    private val container: AppContainer,
    private val editing: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val focus: FocusRequester,
    private val pendingDelete: MutableState<Host?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws.
        val host = items[index]
        // The row shows as selected only when its id equals the shared selected id.
        val isSelected = host.id == selectedId.value

        // Keyed on the item scope as well, since that scope goes into the action.
        val onSelect: () -> Unit = remember(host, scope) {
            SelectAndFocusHost(host, scope, selectedId, focus)
        }
        val onConnect = remember(container, host) {
            OpenHostAction(container, host)
        }
        val onSftp = remember(container, host) {
            OpenSftpAction(container, host)
        }
        val onTunnel = remember(container, host) {
            OpenTunnelAction(container, host)
        }
        val onEdit: () -> Unit = remember(editing, host) {
            EditHostAction(host, editing)
        }
        val onCopy: () -> Unit = remember(container, host) {
            DuplicateHostAction(container, host)
        }
        val onDelete: () -> Unit = remember(host) {
            RequestDeleteAction(host, pendingDelete)
        }

        // The copy callback becomes HostRow's duplicate handler.
        HostRow(
            host = host,
            selected = isSelected,
            onSelect = onSelect,
            onConnect = onConnect,
            onSftp = onSftp,
            onTunnel = onTunnel,
            onEdit = onEdit,
            onDuplicate = onCopy,
            onDelete = onDelete
        )
    }
}
