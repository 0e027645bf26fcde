package com.alnorix.terminal.ui.sftp

/** Calls [validateName]; a second reference used by another dialog. */
internal object ValidateNameFunction2 : (String) -> String? {
    /**
     * Identical to ValidateNameFunction, so changing validateName changes both.
     */
    override fun invoke(name: String): String? {
        return validateName(name)
    }
}
