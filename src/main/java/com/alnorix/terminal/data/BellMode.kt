/*
 * Three serializable bell modes, saved by constant name, so renaming one breaks stored values.
 */
package com.alnorix.terminal.data

import kotlinx.serialization.Serializable

@Serializable
enum class BellMode {
    VIBRATE,
    VISUAL,
    OFF,
}
