/*
 * Enumerates three session kinds, LOCAL, SSH and TELNET, with no extra data.
 */
package com.alnorix.terminal.terminal

enum class SessionKind { LOCAL, SSH, TELNET }
