// Stand-in for JediTerm's compatibility Point in this project's stubs (written from the callers, not the real library).
package com.jediterm.core.compatibility;

/** A cell position: x is the column, y the line (negative lines are history). */
public final class Point {
    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
