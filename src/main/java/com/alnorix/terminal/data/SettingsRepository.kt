/*
 * Holds app settings as a StateFlow loaded from a JSON file when constructed. update publishes
 * each changed value before writing it, so a logged write failure leaves memory ahead of disk.
 */
package com.alnorix.terminal.data

import com.alnorix.terminal.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsRepository(private val file: File) {

    private val state = MutableStateFlow(read())
    val settings: StateFlow<AppSettings> = state.asStateFlow()
    val current: AppSettings get() = state.value

    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings) {
        val next = transform(state.value)
        // An unchanged result skips both the emission and the file write.
        if (next == state.value) return
        state.value = next
        try {
            file.writeAtomically(StoreJson.encodeToString(next).encodeToByteArray())
        } catch (e: Exception) {
            Log.e(TAG, "Cannot write ${file.name}", e)
        }
    }

    private fun read(): AppSettings {
        // A missing or undecodable file yields default AppSettings and leaves the file untouched.
        if (!file.exists()) return AppSettings()
        return try {
            StoreJson.decodeFromString(file.readText())
        } catch (e: Exception) {
            Log.e(TAG, "Resetting unreadable settings", e)
            AppSettings()
        }
    }

    private companion object {
        const val TAG = "SettingsRepository"
    }
}
