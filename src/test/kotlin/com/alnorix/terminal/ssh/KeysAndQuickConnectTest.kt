package com.alnorix.terminal.ssh

import com.alnorix.terminal.data.Host
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KeysAndQuickConnectTest {
    @Test
    fun `keys are generated and imported, asking for a passphrase only when needed`() {
        // The generated key is encrypted with passphrase "pp", and "me@pc" is used as the comment
        // at the end of the public key line.
        val generated = SshKeys.generate(KeyAlgorithm.ED25519, "me@pc", "pp")
        assertEquals("ssh-ed25519", generated.type)
        assertTrue(generated.publicKey.startsWith("ssh-ed25519 AAAA") && generated.publicKey.endsWith(" me@pc"))
        // A SHA256 fingerprint is 43 base64 characters without padding.
        assertTrue(Regex("SHA256:[A-Za-z0-9+/]{43}").matches(generated.fingerprint))

        // With no passphrase given, an encrypted key throws PassphraseRequiredException, which is
        // the signal to ask the user; a wrong one throws InvalidKeyException.
        assertThrows<PassphraseRequiredException> { SshKeys.parse(generated.privateKey, null, "") }
        assertEquals("Wrong passphrase", assertThrows<InvalidKeyException> { SshKeys.parse(generated.privateKey, "nope", "") }.message)
        val imported = SshKeys.parse(generated.privateKey, "pp", "again")
        assertEquals(generated.fingerprint, imported.fingerprint)
        assertArrayEquals(generated.privateKey, imported.privateKey) // kept encrypted as given
        assertThrows<InvalidKeyException> { SshKeys.parse("not a key".toByteArray(), null, "") }

        // An OpenSSH key written by another tool, without a passphrase.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val file = ByteArrayOutputStream().also { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, "x", null, it) }
        val foreign = SshKeys.parse(file.toByteArray(), null, "laptop")
        assertEquals("ecdsa-sha2-nistp256", foreign.type)
        assertEquals(KeyUtils.getFingerPrint(pair.public), foreign.fingerprint)
        // Bytes that name no known key type give "unknown" instead of an exception.
        assertEquals("unknown", SshKeys.keyTypeOf(byteArrayOf(0, 0, 0, 99, 1)))
    }

    @Test
    fun `quick-connect strings`() {
        // The helper turns a parse into a Triple of user, host and port, or null when the string
        // is rejected.
        fun parse(s: String) = QuickConnect.parse(s)?.let { Triple(it.username, it.hostname, it.port) }
        assertEquals(Triple("alice", "203.0.113.5", 2222), parse("ssh -p 2222 alice@203.0.113.5"))
        assertEquals(Triple("bob", "host.example", 2200), parse("  bob@host.example:2200 "))
        assertEquals(Triple("carol", "2001:db8::1", 2022), parse("ssh://carol@[2001:db8::1]:2022/"))
        // An explicit -p wins over the port written after the host.
        assertEquals(Triple("dave", "h", 2200), parse("-p2200 dave@h:22"))
        // The user part ends at the last @, so "a@b" is the username, and an unbracketed IPv6
        // address is taken whole with the default port.
        assertEquals(Triple("a@b", "fe80::1", 22), parse("a@b@fe80::1"))
        // The rejected cases are: no user, an empty user, a port out of range, a non-numeric port,
        // an unknown option, a trailing command, -p with nothing after it, and an unclosed
        // bracket.
        for (bad in listOf("", "host.example", "@h", "alice@h:99999", "alice@h:x", "ssh -v alice@h", "alice@h uptime", "-p", "u@[::1"))
            assertNull(parse(bad), bad)
        // A port that is not given falls back to the Host default rather than to a separate
        // constant.
        assertEquals(Host(hostname = "h", username = "u").port, QuickConnect.parse("u@h")!!.port)
    }
}
