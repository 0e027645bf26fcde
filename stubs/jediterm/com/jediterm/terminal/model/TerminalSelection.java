// Stand-in for JediTerm's TerminalSelection in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.model;

import com.jediterm.core.compatibility.Point;

/** A selected stretch of text, start before end; the end column is exclusive. */
public final class TerminalSelection {
    private final Point start;
    private final Point end;

    public TerminalSelection(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }
}
