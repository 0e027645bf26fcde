@file:JvmName("JsonListStoreKt")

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
        prettyPrint = false
    }

fun writeAtomically(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // Временный файл держим в том же каталоге: ATOMIC_MOVE гарантирован
        // лишь в пределах одной ФС.
        val temp = File(file.parentFile, "${file.name}.tmp")
        // Overwrites any .tmp left by an interrupted earlier write.
        temp.writeBytes(bytes)
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // This still replaces the target, but without the atomicity guarantee.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
