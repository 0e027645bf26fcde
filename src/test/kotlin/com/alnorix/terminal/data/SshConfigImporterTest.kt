/*
 * Parses OpenSSH client config text into Host records, along with a list of skipped lines and a
 * map from host id to identity file path. Options set before the first Host line and in a Host *
 * block fill in values a host leaves unset. Each ProxyJump hop becomes its own host, linked
 * through jumpHostId. A second parse can take the hosts saved earlier, so ids, user edits and
 * existing hops are kept.
 */
package com.alnorix.terminal.data

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SshConfigImporterTest {
    /**
     * The config uses most of what the parser handles: the key=value form, a multi-hop ProxyJump,
     * the three forward kinds, a quoted SetEnv value, several patterns on one Host line, a Match
     * block and a Host * block.
     */
    private val config = """
        # defaults before any Host line win
        ServerAliveInterval 15
        Host web
          HostName web.example
          User deploy
          Port=2222
          ProxyJump bastion,ops@10.0.0.9:2200
          LocalForward 8080 db:5432
          RemoteForward 0.0.0.0:9000 localhost 3000
          DynamicForward 1080
          SetEnv LANG=C FOO="bar"
          ForwardAgent yes
          RemoteCommand tmux attach
          IdentityFile ~/.ssh/id_web
        Host bastion b2 *.wild
          HostName b.example
          User jump
        Match host x
          User ignored
        Host *
          Port 22
          Compression yes
    """.trimIndent()

    @Test
    fun `an ssh config becomes hosts with jump chains, forwards, env and identity files`() {
        val result = SshConfigImporter.parse(config)
        // The Match block is reported as skipped with its text, and its User line is not applied
        // to any host.
        assertEquals(listOf("Match host x (not supported)"), result.skipped)
        // The ProxyJump hop is created first. Only literal names become hosts, so *.wild and Host
        // * produce none.
        val (hop, web, bastion, b2) = result.hosts
        assertEquals(listOf("ops@10.0.0.9:2200", "web", "bastion", "b2"), result.hosts.map { it.label })

        // Port=2222 is the first value set for web, so the later Port 22 in Host * does not
        // override it.
        assertEquals("web.example" to 2222, web.hostname to web.port)
        assertEquals("deploy", web.username)
        // The keep-alive comes from ServerAliveInterval at the top of the file, and compression
        // from the Host * block.
        assertEquals(15, web.keepAliveSeconds)
        assertEquals(true, web.agentForwarding)
        assertEquals(true, web.compression)
        assertEquals("tmux attach", web.startupCommand)
        assertEquals(mapOf("LANG" to "C", "FOO" to "bar"), web.environment)
        assertEquals(
            listOf(
                "L 127.0.0.1:8080 → db:5432",
                "R 0.0.0.0:9000 → localhost:3000",
                "D SOCKS5 127.0.0.1:1080",
            ),
            web.portForwards.map { it.describe() },
        )
        // web → ops@10.0.0.9:2200 → bastion
        assertEquals(hop.id, web.jumpHostId)
        assertEquals(Triple("ops", "10.0.0.9", 2200), Triple(hop.username, hop.hostname, hop.port))
        assertEquals(bastion.id, hop.jumpHostId)
        assertNull(bastion.jumpHostId)
        assertEquals("b.example", b2.hostname)
        val home = System.getProperty("user.home")
        // A leading ~ is replaced with the user.home property plus the platform separator; the
        // rest of the path is kept as written.
        assertEquals(mapOf(web.id to "$home${File.separator}.ssh/id_web"), result.identityFiles)

        // A re-import keeps the ids and what the user added since, and reuses the saved hop.
        val edited = result.hosts.map { if (it.label == "web") it.copy(color = "red") else it }
        // The earlier result is passed in as the saved hosts. Only one host is edited, to show
        // that edits made since the last import survive.
        val again = SshConfigImporter.parse(config, edited)
        // The hop is not in the second result, because the saved hop with the same address is
        // reused instead of created again.
        assertEquals(listOf(web.id, bastion.id, b2.id), again.hosts.map { it.id })
        assertEquals("red", again.hosts[0].color)
        assertEquals(hop.id, again.hosts[0].jumpHostId)
    }

    @Test
    fun `pattern and address rules`() {
        // A matching ! pattern excludes a name that another pattern matches. A list of only
        // negations matches nothing.
        assertEquals(true, SshConfigImporter.matches(listOf("*.example", "!bad.example"), "good.example"))
        assertEquals(false, SshConfigImporter.matches(listOf("*.example", "!bad.example"), "bad.example"))
        assertEquals(false, SshConfigImporter.matches(listOf("!x"), "y"))
        // Brackets mark an IPv6 host that is followed by a port. A bare IPv6 address gets an empty
        // user and port 22, and a non-numeric port makes the parse return null.
        assertEquals(Triple("bob", "::1", 2200), SshConfigImporter.parseUserHostPort("bob@[::1]:2200"))
        assertEquals(Triple("", "fe80::1", 22), SshConfigImporter.parseUserHostPort("fe80::1"))
        assertNull(SshConfigImporter.parseUserHostPort("h:x"))
    }
}
