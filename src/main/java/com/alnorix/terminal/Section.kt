/*
 * Top-level areas of the app, each with its display label.
 */
package com.alnorix.terminal

enum class Section(val label: String) {
    HOSTS("Hosts"),
    TERMINALS("Terminals"),
    SFTP("SFTP"),
    VAULT("Vault"),
    SETTINGS("Settings");
}
