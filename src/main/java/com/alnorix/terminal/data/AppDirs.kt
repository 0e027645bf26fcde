package com.alnorix.terminal.data

import java.io.File

/** On-disk locations under [root]. */
class AppDirs(val root: File) {
    init { root.mkdirs() }

    /**
     * Each access builds a new File and creates the directory, so a directory deleted at runtime
     * is recreated.
     */
    val data: File get() = File(root, "data").apply { mkdirs() }
    val fonts: File get() = File(root, "fonts").apply { mkdirs() }
    val settingsFile: File get() = File(root, "settings.json")

    companion object {
        /**
         * `%APPDATA%\NoCapTerminal`, else `~/.config/NoCapTerminal`; the
         * `nocap.dataDir` property, when set, is used as the root instead.
         */
        fun default(): AppDirs {
            // A blank property value is ignored, so lookup falls through to APPDATA.
            System.getProperty("nocap.dataDir")?.takeIf { it.isNotBlank() }?.let { return AppDirs(File(it)) }
            val base = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }?.let(::File)
                ?: File(System.getProperty("user.home"), ".config")
            return AppDirs(File(base, "NoCapTerminal"))
        }
    }
}
