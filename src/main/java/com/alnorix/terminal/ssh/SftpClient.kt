package com.alnorix.terminal.ssh

import com.jcraft.jsch.ChannelSftp
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

class SftpClient internal constructor(
    private val channel: ChannelSftp,
    private val ownedConnection: SshConnection?,
) : Closeable {
    // ChannelSftp is not thread-safe, so plain operations on the shared channel
    // are serialized here. Transfers run on separate channels, so they stay
    // concurrent.
    private val lock = Any()

    fun home(): String = synchronized(lock) { channel.home }

    fun canonicalize(path: String): String =
        synchronized(lock) { channel.realpath(path) }

    fun list(path: String): List<RemoteFile> = synchronized(lock) {
        val entries = channel.ls(path)
        // Result omits "." and "..", with directories first, then names sorted case-insensitively.
        entries
            .filter { it.filename != "." && it.filename != ".." }
            .map { entry ->
                val attrs = entry.attrs
                val entryPath = join(path, entry.filename)
                // A symlink can point at either a file or a directory. The listing
                // only reports the link itself, so statting through the link is what
                // tells us which it is.
                val isDir = attrs.isDir || (attrs.isLink && runCatching {
                    // A dangling or unreadable link fails stat and is listed as a plain entry, not
                    // a directory.
                    channel.stat(entryPath).isDir
                }.getOrDefault(false))
                RemoteFile(
                    name = entry.filename,
                    path = entryPath,
                    isDirectory = isDir,
                    isSymlink = attrs.isLink,
                    size = attrs.size,
                    // mtime is seconds -> needs unsigned 32-bit, else dates overflow.
                    modifiedAt = (attrs.mTime.toLong() and 0xFFFFFFFFL) * 1000L,
                    permissions = attrs.permissionsString,
                )
            }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
    }

    fun mkdir(path: String) = synchronized(lock) { channel.mkdir(path) }

    fun rename(from: String, to: String) = synchronized(lock) { channel.rename(from, to) }

    /** POSIX permission bits (e.g. 0o644); rwx applies to both files and folders. */
    fun chmod(path: String, mode: Int) = synchronized(lock) { channel.chmod(mode, path) }

    /** Deletes a file, or recursively deletes a folder and all of its contents. */
    fun delete(file: RemoteFile) {
        // A symlink to a directory is removed as a link with rm, so the target's contents are
        // never walked or deleted.
        if (file.isDirectory && !file.isSymlink) {
            // Children go first because rmdir only succeeds on an empty directory.
            list(file.path).forEach(::delete)
            synchronized(lock) { channel.rmdir(file.path) }
        } else {
            synchronized(lock) { channel.rm(file.path) }
        }
    }

    /** False once the channel or the session behind it has dropped. */
    val isAlive: Boolean get() = runCatching {
        channel.isConnected && !channel.isClosed && channel.session.isConnected
    }.getOrDefault(false)

    /** The file's current mtime in ms since epoch, fetched live from the server. */
    fun modifiedAt(path: String): Long {
        val mtime = synchronized(lock) { channel.stat(path).mTime.toLong() }
        // The Int is read as unsigned, so -1 becomes 4294967295 s, which is 4294967295000 ms.
        return (mtime and 0xFFFFFFFFL) * 1000L
    }

    /**
     * Opens a brand-new SFTP channel for a transfer, so transfers share neither
     * the main channel nor each other's. If a new channel can't be opened, it
     * falls back to the shared channel, serialized.
     */
    private fun <T> withTransferChannel(block: (ChannelSftp) -> T): T {
        // Null here means the session refused a new channel; the transfer then uses the shared
        // channel under the lock.
        val own = runCatching {
            (channel.session.openChannel("sftp") as ChannelSftp).also { it.connect(15_000) }
        }.getOrNull()
        return try {
            if (own != null) block(own) else synchronized(lock) { block(channel) }
        } finally {
            // Only the per-transfer channel is closed; the shared channel stays open.
            own?.disconnect()
        }
    }

    fun download(path: String, target: OutputStream, progress: TransferProgress) {
        withTransferChannel { it.get(path, target, progress.monitor()) }
        // Cancellation is checked after the transfer returns so callers always see it as an
        // IOException.
        if (progress.isCancelled) throw java.io.IOException("Cancelled")
    }

    fun upload(source: InputStream, path: String, progress: TransferProgress) {
        withTransferChannel { it.put(source, path, progress.monitor(), ChannelSftp.OVERWRITE) }
        if (progress.isCancelled) {
            // Don't leave a zero-byte/partial file behind for a cancelled upload.
            runCatching { synchronized(lock) { channel.rm(path) } }
            throw java.io.IOException("Cancelled")
        }
    }

    override fun close() {
        runCatching { channel.disconnect() }
        // A null connection belongs to someone else and is left open.
        ownedConnection?.disconnect()
    }

    companion object {
        fun join(directory: String, name: String): String =
            if (directory.endsWith("/")) directory + name else "$directory/$name"

        /** Parent path of an absolute path; "/" for top-level entries. */
        fun parent(path: String): String {
            val trimmed = path.trimEnd('/')
            val idx = trimmed.lastIndexOf('/')
            // "/a/b/" gives "/a", "/a" gives "/", and "/" trims to "" (index -1), giving "/".
            return if (idx <= 0) "/" else trimmed.substring(0, idx)
        }
    }
}
