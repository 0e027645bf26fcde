// Stand-in for JediTerm's TermSize in this project's stubs (written from the callers, not the real library).
package com.jediterm.core.util;

/** A terminal size in character cells. */
public final class TermSize {
    private final int columns;
    private final int rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
