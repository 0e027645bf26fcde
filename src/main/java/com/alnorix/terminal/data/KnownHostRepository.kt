/*
 * Keeps known-host entries in a JSON list store and exposes them as a StateFlow; find reads the
 * current snapshot, while trust and remove hand list transforms to the store.
 */
package com.alnorix.terminal.data

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class KnownHostRepository(dir: File, scope: CoroutineScope) {
    private val store = JsonListStore(File(dir, "known_hosts.json"), KnownHost.serializer(), scope)
    val knownHosts: StateFlow<List<KnownHost>> = store.items

    fun flush() = store.flush()

    /**
     * Matches host exactly; trust keeps at most one entry per key type.
     */
    fun find(host: String): List<KnownHost> = knownHosts.value.filter { it.host == host }

    fun trust(entry: KnownHost) = store.update { list ->
        // replace any existing entry for same host+keyType, keep others
        (list.filterNot { it.host == entry.host && it.keyType == entry.keyType }) + entry
    }

    /**
     * A null keyType drops all of the host's entries, otherwise only that type's.
     */
    fun remove(host: String, keyType: String? = null) = store.update { list ->
        list.filterNot { it.host == host && (keyType == null || it.keyType == keyType) }
    }
}
