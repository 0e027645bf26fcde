package com.alnorix.terminal.data

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

/**
 * Один экземпляр приложения на один каталог данных.
 *
 * Второй экземпляр видит замок и получает null вместо владения каталогом.
 * Замок — эксклюзивный [FileLock] на именованном файле, живёт
 * ровно пока процесс держит канал; смерть процесса освобождает его ОС,
 * так что crash не оставляет «осиротевшую блокировку».
 */
class InstanceLock private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) : AutoCloseable {
        companion object {
            const val FILE_NAME = "instance.lock"

            /**
             * @return замок, если этот экземпляр — единственный владелец
             * [root], или null, если [root] уже занят другим живым
             * процессом.
             */
            fun tryAcquire(root: File): InstanceLock? {
                // The mkdirs result is ignored; if the directory cannot be created,
                // FileChannel.open throws and the exception reaches the caller.
                root.mkdirs()
                val channel = FileChannel.open(
                    File(root, FILE_NAME).toPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                )
                // Any other tryLock failure, such as an IOException, closes the channel before
                // rethrowing, so a failed attempt never keeps a file handle open.
                val lock = try {
                    // Замок, уже взятый в этой же JVM, даёт исключение, а не
                    // null; считаем каталог занятым так же, как при чужом замке.
                    try {
                        channel.tryLock()
                    } catch (busy: OverlappingFileLockException) {
                        null
                    }
                } catch (e: Exception) {
                    channel.close()
                    throw e
                }
                // Null means another process holds the lock. The channel is closed so this process
                // keeps no handle on the file.
                if (lock == null) {
                    channel.close()
                    return null
                }
                return InstanceLock(channel, lock)
            }
        }

        /**
         * runCatching keeps close from throwing, and the channel is still closed if release fails.
         */
        override fun close() {
            runCatching { lock.release() }
            runCatching { channel.close() }
        }
    }
