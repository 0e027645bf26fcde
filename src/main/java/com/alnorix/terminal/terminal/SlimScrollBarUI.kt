/*
 * Reads theme colours from provider on every paint, so a theme change shows at the next repaint
 * without rebuilding the UI; arrow buttons stay as zero-size placeholders and only the width of
 * the preferred size is overridden.
 */
package com.alnorix.terminal.terminal

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicScrollBarUI

/**
 * Slim scroll bar in the theme palette: a translucent foreground thumb over a
 * background-coloured track, with no arrow buttons.
 */
internal class SlimScrollBarUI(
    private val provider: NoCapSettingsProvider,
) : BasicScrollBarUI() {

    /**
     * Buttons are still returned, sized 0×0, so BasicScrollBarUI's layout gives them no space.
     */
    override fun createDecreaseButton(orientation: Int): JButton = emptyButton()
    override fun createIncreaseButton(orientation: Int): JButton = emptyButton()

    override fun getPreferredSize(c: JComponent): Dimension =
        Dimension(WIDTH, super.getPreferredSize(c).height)

    override fun paintTrack(g: Graphics, c: JComponent, trackBounds: Rectangle) {
        g.color = Color(provider.theme.background)
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height)
    }

    override fun paintThumb(g: Graphics, c: JComponent, thumbBounds: Rectangle) {
        if (thumbBounds.isEmpty || !scrollbar.isEnabled) return
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val alpha = if (isDragging) 0x99 else 0x55  // thumb: fg @ ~33 % idle, 60 % while dragging
        // Masks off the theme's own alpha so the chosen alpha, 0x55 or 0x99, is the only one: 0x55
        // shl 24 or 0x336699 gives 0x55336699.
        val fg = provider.theme.foreground and 0xFFFFFF
        g2.color = Color((alpha shl 24) or fg, true)
        // Insets 2 px each side and 1 px top and bottom, so a 10 px wide thumb bound draws 6 px
        // wide.
        g2.fillRoundRect(thumbBounds.x + 2, thumbBounds.y + 1, thumbBounds.width - 4, thumbBounds.height - 2, 6, 6)
        g2.dispose()
    }

    private fun emptyButton(): JButton = JButton().apply {
        preferredSize = Dimension(0, 0)
        minimumSize = Dimension(0, 0)
        maximumSize = Dimension(0, 0)
    }

    private companion object {
        const val WIDTH = 10
    }
}
