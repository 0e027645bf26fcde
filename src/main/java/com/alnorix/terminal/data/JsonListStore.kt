package com.alnorix.terminal.data

import com.alnorix.terminal.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

/**
 * Файловое хранилище списка сущностей в JSON.
 *
 * Целостность: запись идёт во временный файл и атомарный rename
 * (ATOMIC_MOVE, с отступлением на обычный move там, где атомарность не
 * поддержана), чтение при порче переименовывает файл в `.corrupt-*` и
 * продолжает работу с пустым списком.
 */
class JsonListStore<T>(
        private val file: File,
        itemSerializer: KSerializer<T>,
        scope: CoroutineScope,
) {
        /**
         * This must be declared above state, because load() reads it while state is being
         * initialized.
         */
        private val serializer = Envelope.serializer(itemSerializer)
        private val lock = Any()
        /**
         * The file is read, and a corrupt file moved aside, synchronously in the constructor.
         */
        private val state = MutableStateFlow(load())
        /**
         * CONFLATED makes trySend succeed without suspending. Signals sent during a write merge
         * into one, and the writer always takes the latest state.value, so no update is skipped.
         */
        private val pendingWrites = Channel<Unit>(Channel.CONFLATED)

        val items: StateFlow<List<T>> = state.asStateFlow()

        /**
         * Записи на диск выполняет один писатель на IO; несколько обновлений,
         * пришедших подряд, сливаются в одну запись текущего списка.
         */
        init {
            scope.launch(Dispatchers.IO) {
                // The loop ends with the scope. After that, changes reach disk only through
                // flush().
                for (ignored in pendingWrites) write()
            }
        }

        /** Атомарно применяет [transform] к списку и ставит запись в очередь. */
        fun update(transform: (List<T>) -> List<T>) {
            // Concurrent callers cannot lose each other's changes. transform runs under the lock,
            // so it should not block.
            synchronized(lock) { state.value = transform(state.value) }
            pendingWrites.trySend(Unit)
        }

        /** Синхронно записывает текущий список на диск. */
        fun flush() = write()

        private fun load(): List<T> {
            if (!file.exists()) return emptyList()
            return try {
                StoreJson.decodeFromString(serializer, file.readText()).items
            } catch (e: Exception) {
                // The timestamp suffix keeps earlier corrupt copies from being overwritten.
                val corrupted = File(file.parentFile, "${file.name}.corrupt-${System.currentTimeMillis()}")
                Log.e(TAG, "Cannot read ${file.name}, moved to ${corrupted.name}", e)
                file.renameTo(corrupted)
                emptyList()
            }
        }

        /**
         * Serializes flush() with the background writer, so two writes never share the same .tmp
         * file. The list is read inside the lock, so a write never replaces a newer list with an
         * older one.
         */
        @Synchronized
        private fun write() {
            try {
                file.writeAtomically(StoreJson.encodeToString(serializer, Envelope(VERSION, state.value)).encodeToByteArray())
            } catch (e: Exception) {
                Log.e(TAG, "Cannot write ${file.name}", e)
            }
        }

        private companion object {
            const val VERSION = 1
            const val TAG = "JsonListStore"
        }
    }
