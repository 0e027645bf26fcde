/*
 * Turns the text of an OpenSSH client config into Host profiles. parse first reads each line into
 * a lowercased keyword and value, grouped under Host sections, and then resolve merges the
 * matching sections for each explicit alias. ProxyJump hops that name no alias or known host
 * become new profiles. These are gathered in one shared imported list and returned ahead of the
 * alias hosts. The forward, bind and user@host:port helpers return null for input they cannot
 * read, so bad entries are dropped. Passing the existing hosts keeps ids and user-set fields
 * stable across re-imports.
 */
package com.alnorix.terminal.data

import java.io.File

/**
 * Imports hosts from an OpenSSH client config file (~/.ssh/config). Each
 * explicit (non-wildcard) `Host` alias becomes a saved profile; options are
 * resolved the way OpenSSH does it — the first obtained value of a
 * single-valued keyword wins. IdentityFile paths are returned in
 * [Result.identityFiles].
 */
object SshConfigImporter {
    /**
     * hosts holds the hop profiles created for ProxyJump first, then one profile per alias;
     * skipped describes each Match block that was ignored.
     */
    data class Result(
        val hosts: List<Host>,
        val skipped: List<String>,
        /** profile id → expanded IdentityFile path */
        val identityFiles: Map<String, String> = emptyMap(),
    )

    /**
     * One Host line's patterns, plus its options in file order with lowercased keywords, so
     * resolve can replay them in order.
     */
    private class Section(
        val patterns: List<String>,
        val options: MutableList<Pair<String, String>> = mutableListOf(),
    )

    fun defaultConfigFile(): File = File(System.getProperty("user.home"), ".ssh" + File.separator + "config")

    /** "~" / "~/foo" → absolute path via the user.home property. */
    fun expandHome(path: String): String {
        val home = System.getProperty("user.home")
        return when {
            path == "~" -> home!!
            // Both separators are accepted after the tilde, e.g. "~/.ssh/id_ed25519" becomes home,
            // then the platform separator, then ".ssh/id_ed25519".
            path.startsWith("~/") || path.startsWith("~\\") -> home + File.separator + path.substring(2)
            else -> path
        }
    }

    fun parse(text: String, existing: List<Host> = emptyList()): Result {
        // Index 0 matches every alias, so options written before the first Host line apply
        // everywhere and, coming first, beat later sections.
        val sections = mutableListOf(Section(listOf("*"))) // global defaults
        val aliases = LinkedHashSet<String>()
        val skipped = mutableListOf<String>()
        var inMatch = false

        for (raw in text.lines()) {
            // A '#' anywhere ends the line, including one inside a quoted value.
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            val (keyword, value) = splitOption(line) ?: continue
            when (keyword) {
                "host" -> {
                    // Options after a Match line are dropped until the next Host line, because
                    // Match criteria are never evaluated.
                    inMatch = false
                    val patterns = value.split(Regex("\\s+")).filter { it.isNotEmpty() }
                    sections += Section(patterns)
                    // Patterns containing '*', '?' or '!' only select options and never become
                    // profiles; the LinkedHashSet keeps first-seen order and drops repeated
                    // aliases.
                    aliases += patterns.filter { p -> p.none { it in "*?!" } }
                }
                "match" -> {
                    inMatch = true
                    skipped += "Match $value (not supported)"
                }
                else -> {
                    if (!inMatch) sections.last().options += keyword to value
                }
            }
        }

        // Stable ids (existing profile wins, else fresh) so re-importing the
        // same config never duplicates, and then-existing keys carry over.
        val byAlias = LinkedHashMap<String, String>()
        for (alias in aliases) {
            // An existing profile is found by label, so renaming it in the app means the next
            // import creates a fresh id.
            byAlias[alias] = existing.firstOrNull { it.label == alias }?.id ?: newId()
        }

        val imported = mutableListOf<Host>()

        // Tries a config alias first, then any existing or already-imported host with the same
        // user, host and port, and only then creates an "Imported" profile; adding it to imported
        // lets later references reuse it.
        fun jumpHostId(spec: String): String? {
            byAlias[spec]?.let { return it }
            val p = parseUserHostPort(spec) ?: return null
            val same = (existing + imported).firstOrNull {
                it.hostname == p.second && it.port == p.third && it.username == p.first
            }
            if (same != null) return same.id
            val host =
                Host(
                    label = spec,
                    hostname = p.second,
                    port = p.third,
                    username = p.first,
                    group = "Imported",
                )
            imported += host
            return host.id
        }

        val hosts =
            aliases.map { alias ->
                val opts = resolve(sections, alias)
                val old = existing.firstOrNull { it.label == alias }
                // Only the first ProxyJump value counts; "none" means no jump, and a comma list
                // such as "a,b" is a chain.
                val jump =
                    opts["proxyjump"]?.firstOrNull()
                        ?.takeIf { it != "none" }
                        ?.split(',')
                        ?.map { it.trim() }
                        ?: emptyList()
                var jumpId: String? = null
                // For "a,b" the hop b gets jumpHostId = a, and the last hop becomes this host's
                // jump. The edge is written only on hops in imported, so aliases and existing
                // hosts keep their own jump.
                for (j in jump) {
                    // An unreadable hop is skipped, so the next hop links to the previous readable
                    // one.
                    val jid = jumpHostId(j) ?: continue
                    if (jumpId != null) { // chained → record the edge on the hop
                        val i = imported.indexOfFirst { it.id == jid }
                        if (i >= 0) imported[i] = imported[i].copy(jumpHostId = jumpId)
                    }
                    jumpId = jid
                }
                val forwards = mutableListOf<PortForward>()
                opts["localforward"].orEmpty()
                    .mapNotNullTo(forwards) { parseForward(it, ForwardType.LOCAL) }
                opts["remoteforward"].orEmpty()
                    .mapNotNullTo(forwards) { parseForward(it, ForwardType.REMOTE) }
                opts["dynamicforward"].orEmpty()
                    .mapNotNullTo(forwards) { parseDynamic(it) }
                // Each whitespace-separated NAME=value token is kept with surrounding quotes
                // trimmed; tokens without '=' are dropped, and a repeated name keeps its last
                // value.
                val env =
                    opts["setenv"].orEmpty()
                        .flatMap { it.split(Regex("\\s+")) }
                        .mapNotNull { kv ->
                            val (k, v) = kv.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
                            k to v.trim('"')
                        }.toMap()
                // Missing or non-numeric values fall back: hostname to the alias, port to 22, user
                // to the local user.name, keep-alive to 30. Group, tags, color, credentials and
                // timestamps come from the matching existing profile.
                Host(
                    id = byAlias.getValue(alias),
                    label = alias,
                    hostname = opts["hostname"]?.firstOrNull() ?: alias,
                    port = opts["port"]?.firstOrNull()?.toIntOrNull() ?: 22,
                    username = opts["user"]?.firstOrNull() ?: System.getProperty("user.name") ?: "",
                    group = old?.group ?: "Imported",
                    tags = old?.tags ?: emptyList(),
                    color = old?.color ?: "",
                    encryptedPassword = old?.encryptedPassword,
                    keyId = old?.keyId,
                    identityId = old?.identityId,
                    jumpHostId = jumpId,
                    agentForwarding = opts["forwardagent"]?.firstOrNull()?.equals("yes", true) == true,
                    environment = env,
                    startupCommand = opts["remotecommand"]?.firstOrNull() ?: "",
                    keepAliveSeconds = opts["serveraliveinterval"]?.firstOrNull()?.toIntOrNull() ?: 30,
                    compression = opts["compression"]?.firstOrNull()?.equals("yes", true) == true,
                    portForwards = forwards,
                    createdAt = old?.createdAt ?: System.currentTimeMillis(),
                    lastConnectedAt = old?.lastConnectedAt ?: 0L,
                )
            }

        // Resolved per alias as a separate pass; only the first IdentityFile is taken, and aliases
        // without one are left out of the map.
        val identityFiles =
            aliases.mapNotNull { alias ->
                val path = resolve(sections, alias)["identityfile"]?.firstOrNull() ?: return@mapNotNull null
                byAlias.getValue(alias) to expandHome(path)
            }.toMap()

        // Hop profiles go first so that each jumpHostId refers to a host listed earlier.
        return Result(imported + hosts, skipped, identityFiles)
    }

    // ---- parsing helpers ---------------------------------------------------

    /** Split "Keyword value" / "Keyword=value" into a lowercased keyword. */
    private fun splitOption(line: String): Pair<String, String>? {
        // The lazy keyword stops at the first '=' or whitespace, e.g. "Port=2222" gives ("port",
        // "2222"). A keyword with no value does not match and the line is skipped.
        val m = Regex("^(\\S+?)\\s*(?:=\\s*|\\s+)(.+)$").find(line) ?: return null
        return m.groupValues[1].lowercase() to m.groupValues[2].trim().trim('"')
    }

    // OpenSSH keywords that accumulate (repeats add to the list) vs the
    // single-valued ones where the first obtained value wins.
    private val REPEATABLE = setOf("localforward", "remoteforward", "dynamicforward", "setenv")

    /** OpenSSH resolution order: matching sections top→bottom, first value wins. */
    private fun resolve(sections: List<Section>, alias: String): Map<String, List<String>> {
        // Example: "Host web" with Port 2200, then "Host *" with Port 22, gives port ["2200"] for
        // web, while each LocalForward from both sections is kept.
        val out = LinkedHashMap<String, MutableList<String>>()
        for (s in sections) {
            if (!matches(s.patterns, alias)) continue
            for ((k, v) in s.options) {
                val list = out.getOrPut(k) { mutableListOf() }
                if (k in REPEATABLE || list.isEmpty()) list += v
            }
        }
        return out
    }

    /** OpenSSH host-pattern match: `*`/`?` globs, `!` negation. */
    internal fun matches(patterns: List<String>, alias: String): Boolean {
        // A matching negated pattern rejects the alias whatever its position, and a list of only
        // negations never matches.
        var matched = false
        for (p in patterns) {
            if (p.startsWith("!")) {
                if (glob(p.substring(1), alias)) return false
            } else if (glob(p, alias)) {
                matched = true
            }
        }
        return matched
    }

    private fun glob(pattern: String, text: String): Boolean {
        // Every character except '*' and '?' is escaped. The pattern must cover the whole alias,
        // case-insensitively, so "web-?" matches "WEB-1" but not "web-10".
        val re =
            buildString {
                for (c in pattern) {
                    when (c) {
                        '*' -> append(".*")
                        '?' -> append('.')
                        else -> append(Regex.escape(c.toString()))
                    }
                }
            }
        return Regex(re, RegexOption.IGNORE_CASE).matches(text)
    }

    /** "[user@]host[:port]" (ProxyJump spec) → (user, host, port). */
    internal fun parseUserHostPort(spec: String): Triple<String, String, Int>? {
        // Without '@' the user is empty and substringAfter returns the whole spec as the rest.
        val user = spec.substringBefore('@', missingDelimiterValue = "")
        val rest = spec.substringAfter('@')
        val host: String
        val port: Int
        // "[::1]:2200" gives host "::1" and port 2200; a missing or bad port here falls back to
        // 22.
        if (rest.startsWith("[")) { // [v6addr]:port
            host = rest.substringAfter('[').substringBefore(']')
            port = rest.substringAfter("]", "").removePrefix(":").toIntOrNull() ?: 22
        } else if (rest.count { it == ':' } == 1) { // host:port
            host = rest.substringBefore(':')
            port = rest.substringAfter(':').toIntOrNull() ?: return null
        } else {
            host = rest
            port = 22
        }
        if (host.isBlank()) return null
        return Triple(user, host, port)
    }

    /** "[bind_address:]port host:hostport" (typical) or "[bind:]port host port". */
    private fun parseForward(value: String, type: ForwardType): PortForward? {
        val tokens = value.split(Regex("\\s+"))
        if (tokens.size < 2) return null
        val bind = parseBind(tokens[0]) ?: return null
        // "8080 db:5432" and "8080 db 5432" both give "db:5432"; brackets are stripped, so
        // "[::1]:5432" gives host "::1".
        val destToken = if (tokens.size >= 3) tokens[1] + ":" + tokens[2] else tokens[1]
        val destHost = destToken.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        val destPort = destToken.substringAfterLast(':').toIntOrNull() ?: return null
        return PortForward(
            type = type,
            bindAddress = bind.first ?: if (type == ForwardType.REMOTE) "localhost" else "127.0.0.1",
            bindPort = bind.second,
            destinationHost = destHost,
            destinationPort = destPort,
        )
    }

    private fun parseDynamic(value: String): PortForward? {
        val bind = parseBind(value.trim()) ?: return null
        return PortForward(
            type = ForwardType.DYNAMIC,
            bindAddress = bind.first ?: "127.0.0.1",
            bindPort = bind.second,
        )
    }

    /** "[address:]port" → (address-or-null, port). */
    private fun parseBind(value: String): Pair<String?, Int>? {
        val port = value.substringAfterLast(':').toIntOrNull() ?: return null
        val head = if (value.contains(':')) value.substringBeforeLast(':').removePrefix("[").removeSuffix("]") else null
        // "*" means all interfaces in OpenSSH; we model explicit addresses.
        val address = head?.let { if (it == "*") "0.0.0.0" else it }
        return address to port
    }
}
