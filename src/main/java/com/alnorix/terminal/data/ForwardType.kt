/*
 * Three serializable forward types, saved by constant name, so renaming one breaks stored values.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
enum class ForwardType { LOCAL, REMOTE, DYNAMIC }
