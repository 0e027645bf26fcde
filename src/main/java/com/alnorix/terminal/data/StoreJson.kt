/*
 * Holds the one JSON configuration the stores share, plus an atomic file write. Readers tolerate
 * keys they do not know, and writers emit every property, defaults included. writeAtomically
 * stages the bytes in a sibling .tmp file and renames it over the target, so a reader sees either
 * the old content or the new and never a half-written file.
 */
package com.alnorix.terminal.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

val StoreJson = Json {
        ignoreUnknownKeys = true // неизвестные ключи в файле не роняют чтение
        // Properties that hold their default value are still written to the file.
        encodeDefaults = true
        // Compact output, with no indentation or line breaks.
        prettyPrint = false
    }

fun File.writeAtomically(bytes: ByteArray) {
        parentFile?.mkdirs()
        // Временный файл держим в том же каталоге: ATOMIC_MOVE гарантирован
        // лишь в пределах одной ФС.
        val temp = File(parentFile, "$name.tmp")
        // Overwrites any .tmp left by an interrupted earlier write.
        temp.writeBytes(bytes)
        try {
            Files.move(temp.toPath(), toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // This still replaces the target, but without the atomicity guarantee.
            Files.move(temp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
