package com.alnorix.terminal.ui.terminal

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry in a terminal context menu. */
internal class MenuEntry(
    val label: String,
    val icon: ImageVector,
    val shortcut: String? = null,
    val enabled: Boolean = true,
    val separatorBefore: Boolean = false,
    val onClick: () -> Unit,
)
