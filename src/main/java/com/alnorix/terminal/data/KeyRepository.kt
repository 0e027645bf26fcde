package com.alnorix.terminal.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Репозиторий SSH-ключей, хранящихся одним списком в `keys.json`.
 */
class KeyRepository(dir: File, scope: CoroutineScope) {
        private val store = JsonListStore(File(dir, "keys.json"), SshKey.serializer(), scope)
        val keys: StateFlow<List<SshKey>> = store.items

        /**
         * A null id returns null without scanning. Only the in-memory snapshot is read.
         */
        fun get(id: String?): SshKey? = id?.let { wanted -> keys.value.firstOrNull { it.id == wanted } }

        /** Сохраняет ключ; обновление сохраняет исходное место в списке. */
        fun save(key: SshKey) = store.update { current ->
            if (current.any { it.id == key.id }) {
                // map keeps the key's original position in the list.
                current.map { if (it.id == key.id) key else it }
            } else {
                current + key
            }
        }

        /** Сливает [items] с текущим списком: существующие ключи
         * обновляются на месте, новые добавляются в конец. */
        fun saveAll(items: List<SshKey>) = store.update { current ->
            val updates = items.associateBy { it.id }
            // If items repeats an id, associateBy keeps the last occurrence.
            val replaced = current.map { updates[it.id] ?: it }
            // New keys are appended in the order they appear in items.
            replaced + items.filter { imported -> current.none { it.id == imported.id } }
        }

        /**
         * An unknown id leaves the list unchanged, but a write is still scheduled.
         */
        fun delete(id: String) = store.update { current -> current.filter { it.id != id } }

        fun flush() = store.flush()
    }
