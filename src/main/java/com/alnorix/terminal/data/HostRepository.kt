/*
 * Keeps the saved hosts in hosts.json through a JsonListStore and exposes them as a StateFlow.
 * Reads use the flow's current value, while every change passes a function that maps the old list
 * to a new one into store.update. Deleting a host also clears jump-host links that pointed to it.
 */
package com.alnorix.terminal.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import java.io.File

class HostRepository(
    dir: File,
    scope: CoroutineScope,
) {
    private val store =
        JsonListStore(
            file = File(dir, "hosts.json"),
            itemSerializer = Host.serializer(),
            scope = scope,
        )

    val hosts: StateFlow<List<Host>> = store.items

    fun flush() = store.flush()

    /**
     * A null id returns null without scanning, and the first host with a matching id wins.
     */
    operator fun get(id: String?): Host? = id?.let { wanted -> hosts.value.firstOrNull { it.id == wanted } }

    fun save(host: Host) =
        store.update { list ->
            if (list.any { it.id == host.id }) {
                // An existing host is replaced in place and keeps its position, otherwise the new
                // host is added at the end.
                list.map { if (it.id == host.id) host else it }
            } else {
                list + host
            }
        }

    fun delete(id: String) =
        store.update { list ->
            list
                .filter { it.id != id }
                .map { if (it.jumpHostId == id) it.copy(jumpHostId = null) else it }
        }

    /** Detaches the key from hosts that used it. */
    fun clearKeyReferences(keyId: String) =
        store.update { list ->
            list.map { if (it.keyId == keyId) it.copy(keyId = null) else it }
        }

    /** Merge: replace hosts by id or append new ones. */
    fun saveAll(hosts: List<Host>) =
        store.update { list ->
            val incoming = hosts.associateBy { it.id }
            val merged = list.map { incoming[it.id] ?: it }
            // Only ids absent from the old list are added, so with list [a] and incoming [a', b]
            // the result is [a', b].
            merged + hosts.filter { h -> list.none { it.id == h.id } }
        }

    fun markConnected(id: String) =
        store.update { list ->
            list.map {
                // The timestamp is wall-clock epoch milliseconds.
                if (it.id == id) it.copy(lastConnectedAt = System.currentTimeMillis()) else it
            }
        }

    /** Detaches the identity from hosts that used it. */
    fun clearIdentityReferences(identityId: String) =
        store.update { list ->
            list.map { if (it.identityId == identityId) it.copy(identityId = null) else it }
        }
}
