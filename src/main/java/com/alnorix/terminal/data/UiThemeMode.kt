/*
 * Serializable user choice of theme: follow the system, or always dark or always light.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
enum class UiThemeMode { SYSTEM, DARK, LIGHT }
