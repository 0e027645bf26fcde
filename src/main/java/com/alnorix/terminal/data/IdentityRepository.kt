/*
 * Keeps identities in a JSON-backed list store and exposes them as a StateFlow; every change goes
 * through store.update with a list-transforming lambda matched on id.
 */
package com.alnorix.terminal.data

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class IdentityRepository(
    dir: File,
    scope: CoroutineScope,
) {
    private val store = JsonListStore(File(dir, "identities.json"), Identity.serializer(), scope)
    val identities: StateFlow<List<Identity>> = store.items

    fun flush() = store.flush()

    /**
     * Null id or no match gives null; reads only the current snapshot.
     */
    fun get(id: String?): Identity? = id?.let { iid -> identities.value.find { it.id == iid } }

    fun save(identity: Identity) = store.update { list ->
        if (list.any { it.id == identity.id }) {
            list.map { if (it.id == identity.id) identity else it }
        } else {
            list + identity
        }
    }

    fun saveAll(items: List<Identity>) = store.update { list ->
        val incoming = items.associateBy { it.id }
        // Matching ids are replaced in place and new ones appended, e.g. [a,b] with [b',c] gives
        // [a,b',c].
        list.map { incoming[it.id] ?: it } + items.filter { item -> list.none { it.id == item.id } }
    }

    fun delete(id: String) = store.update { list -> list.filterNot { it.id == id } }

    /**
     * Nulls keyId on each identity referencing the key, keeping other fields.
     */
    fun clearKeyReferences(keyId: String) = store.update { list ->
        list.map { if (it.keyId == keyId) it.copy(keyId = null) else it }
    }
}
