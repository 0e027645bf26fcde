/*
 * Turns a connection string into a Host by first scanning tokens for an optional leading ssh, a -p
 * port and exactly one target, then splitting that target into user, host and an optional port.
 * Any malformed piece yields null rather than a partial Host.
 */
package com.alnorix.terminal.ssh

import com.alnorix.terminal.data.Host

/**
 * Parses free-form connection strings such as
 * `ssh -p 2222 user@203.0.113.5` or `user@host.example:2222`.
 */
object QuickConnect {
    fun parse(input: String): Host? {
        val tokens = input.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.toMutableList()
        if (tokens.firstOrNull() == "ssh") tokens.removeAt(0)

        var port: Int? = null
        var target: String? = null

        var index = 0
        while (index < tokens.size) {
            when (val token = tokens[index]) {
                "-p" -> {
                    // A -p with a missing or non-numeric value rejects the whole input.
                    val value = tokens.getOrNull(index + 1)?.toIntOrNull() ?: return null
                    port = value
                    index += 2
                }
                else -> {
                    if (token.startsWith("-p")) {
                        // Attached form, e.g. -p2222 gives 2222.
                        port = token.substring(2).toIntOrNull() ?: return null
                    } else if (token.startsWith("-")) {
                        return null
                    } else {
                        // A second non-flag token makes the input invalid.
                        if (target != null) return null
                        target = token
                    }
                    index++
                }
            }
        }

        val address = target?.removePrefix("ssh://")?.trimEnd('/') ?: return null
        // lastIndexOf lets the user contain '@'; at <= 0 rejects a missing or empty user, as in
        // @host.
        val at = address.lastIndexOf('@')
        if (at <= 0) return null

        val user = address.substring(0, at)
        val hostPart = address.substring(at + 1)
        var host: String
        // Bracketed form, e.g. [::1]:2200 gives host ::1 and port 2200, unless -p already set a
        // port, which wins.
        if (hostPart.startsWith("[")) {
            val end = hostPart.indexOf(']')
            if (end < 0) return null
            host = hostPart.substring(1, end)
            val rest = hostPart.substring(end + 1)
            if (rest.isNotEmpty()) {
                if (!rest.startsWith(":")) return null
                port = port ?: rest.substring(1).toIntOrNull() ?: return null
            }
        } else if (hostPart.count { it == ':' } == 1) {
            host = hostPart.substringBefore(':')
            port = port ?: hostPart.substringAfter(':').toIntOrNull() ?: return null
        } else {
            host = hostPart
        }

        // An explicit but unusable port is a mistake, not a prompt for default.
        val resolvedPort = port ?: 22
        // A port of 0 or 70000 from either source fails here instead of falling back to 22.
        if (host.isBlank() || resolvedPort !in 1..65535) return null
        return Host(hostname = host, port = resolvedPort, username = user)
    }
}
