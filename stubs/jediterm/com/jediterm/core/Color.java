// Stand-in for JediTerm's core Color in this project's stubs (written from the callers, not the real library).
package com.jediterm.core;

/** An RGB colour; any alpha in the int is ignored. */
public final class Color {
    private final int rgb;

    public Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public int getRGB() {
        return rgb;
    }

    public java.awt.Color toAwtColor() {
        return new java.awt.Color(rgb);
    }
}
