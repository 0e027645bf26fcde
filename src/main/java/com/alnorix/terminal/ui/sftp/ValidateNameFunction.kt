/*
 * A single shared callback object that passes each name to validateName.
 */
package com.alnorix.terminal.ui.sftp

/** Calls [validateName]. */
internal object ValidateNameFunction : (String) -> String? {
    override fun invoke(name: String): String? {
        return validateName(name)
    }
}
