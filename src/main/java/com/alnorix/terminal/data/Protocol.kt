/*
 * Defines the two serializable connection protocols, SSH and TELNET, each carrying its default
 * port number.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
enum class Protocol(val defaultPort: Int) { SSH(22), TELNET(23) }
