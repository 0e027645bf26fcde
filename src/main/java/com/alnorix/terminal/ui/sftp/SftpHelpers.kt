package com.alnorix.terminal.ui.sftp

import com.jcraft.jsch.ChannelSftp
import com.alnorix.terminal.AppContainer
import com.alnorix.terminal.data.Host
import com.alnorix.terminal.ssh.SftpClient
import java.io.IOException
import java.util.Locale

private const val CHANNEL_TIMEOUT_MS = 15000

/** Reuses the host's live SSH session when it is connected, else opens a dedicated connection. */
fun openSftpClient(container: AppContainer, host: Host, owner: Any): SftpClient {
    val session = container.launcher.activeSshConnectionFor(host)
    if (session != null && session.isConnected) {
        try {
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(CHANNEL_TIMEOUT_MS)
            return SftpClient(channel, null)
        } catch (ignored: Throwable) {
            // Fall through to a dedicated connection.
        }
    }
    val connection = container.connector.connect(host, owner, { })
    try {
        val channel = connection.session.openChannel("sftp") as ChannelSftp
        channel.connect(CHANNEL_TIMEOUT_MS)
        return SftpClient(channel, connection)
    } catch (exception: Exception) {
        // Close the dedicated connection before rethrowing so a failed channel does not leave it
        // open.
        connection.disconnect()
        throw IOException("SFTP is not available on this server: ${exception.message}", exception)
    }
}

/** `-rwxr-x---` → octal `750`. */
fun permissionsToOctal(permissions: String): String {
    // Needs the type character plus nine permission characters; shorter input falls back to 644.
    if (permissions.length < 10) return "644"
    return (0..2).joinToString("") { group ->
        val offset = 1 + group * 3
        val chunk = permissions.substring(offset, offset + 3)
        var value = 0
        if (chunk[0] == 'r') value += 4
        if (chunk[1] == 'w') value += 2
        // Lowercase s and t mean execute is set together with setuid, setgid or sticky; uppercase
        // S and T do not count. Example: -rwsr-xr-t gives 755.
        if (chunk[2] in "xst") value += 1
        value.toString()
    }
}

/** Returns an error message for an invalid single-segment name, or null when it is valid. */
fun validateName(name: String): String? = when {
    name.isBlank() -> "Required"
    name.contains('/') -> "Names cannot contain /"
    name.trim() == "." || name.trim() == ".." -> "Not a valid name"
    else -> null
}

/** A remote name as a safe single path segment for the local save directory. */
fun safeLocalName(name: String): String {
    val mapped = name.map { char ->
        if (char in "<>:\"/\\|?*" || char.code < 0x20) '_' else char
    }.joinToString("").trimEnd('.', ' ')
    // Reserved device names match on the part before the first dot, so con.txt becomes _con.txt.
    val stem = mapped.substringBefore('.').uppercase()
    val reserved = stem in setOf("CON", "PRN", "AUX", "NUL") ||
            stem.matches(Regex("(COM|LPT)[1-9]"))
    return when {
        // A name made only of dots or spaces trims to empty.
        mapped.isEmpty() -> "_"
        reserved -> "_$mapped"
        else -> mapped
    }
}

/** Human-readable byte size. */
fun formatSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Example: 1536 gives 1.5 KB. Values beyond the TB range stay in TB.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    return "%.1f %s".format(Locale.US, value, units[unit])
}
