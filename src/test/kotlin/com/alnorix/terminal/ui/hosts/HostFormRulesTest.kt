/*
 * Checks the host editor's field rules: port text is checked by portError, and environment text is
 * turned into a map by parseEnvironment.
 */
package com.alnorix.terminal.ui.hosts

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The rules the host editor's fields rest on. */
class HostFormRulesTest {
    @Test
    fun `a port is a number from 1 to 65535, spaces aside`() {
        val accepted = listOf("1", " 22 ", "65535")
        val refused = listOf("0", "65536", "-1", "", "ssh", "22a")
        assertEquals(accepted.map { null }, accepted.map { portError(it) })
        refused.forEach { assertEquals("Enter a port from 1 to 65535", portError(it), it) }
    }

    @Test
    fun `environment lines are KEY=value, others dropped, the last repeat wins`() {
        // Traced: the first LANG is replaced by the last one, EDITOR's key and value are trimmed,
        // lines without a key are dropped, and "A=1=2" splits only at its first equals sign.
        val text = "LANG=C\n  EDITOR = vim \nno equals sign\n=orphan\nA=1=2\nLANG=en_US.UTF-8\n"
        assertEquals(mapOf("LANG" to "en_US.UTF-8", "EDITOR" to "vim", "A" to "1=2"), parseEnvironment(text))
    }
}
