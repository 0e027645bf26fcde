/*
 * Three serializable cursor styles, saved by constant name, so renaming one breaks stored values.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
enum class CursorStyle { BLOCK, UNDERLINE, BAR }
