package com.alnorix.terminal.data

/** Fixed set of tag color keys. "" means no color. */
object HostColors {
    const val NONE = ""

    /**
     * NONE is listed first, so index 0 is always the no-color option.
     */
    val all: List<String> = listOf(
        NONE,
        "red",
        "orange",
        "yellow",
        "green",
        "teal",
        "blue",
        "purple",
        "pink",
    )
}
