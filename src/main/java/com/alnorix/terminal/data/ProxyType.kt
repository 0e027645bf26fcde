/*
 * Names the two proxy protocols a ProxyConfig can use; serialized by constant name.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
enum class ProxyType { SOCKS5, HTTP }
