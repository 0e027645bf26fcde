package com.alnorix.terminal.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One preset; the light scheme has no on-colour and keeps white onPrimary.
 */
class Accent(
    val name: String,
    val dark: Color,          // tint for dark mode
    val onDark: Color,
    val darkContainer: Color,
    val light: Color,         // tint for light mode
    val lightContainer: Color,
)
