// Stand-in for JediTerm's SelectionUtil in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.model;

import com.jediterm.core.compatibility.Point;

public final class SelectionUtil {
    private SelectionUtil() {
    }

    /**
     * The text from start to end (end column exclusive; negative lines are history; lines that
     * do not exist read as empty). Lines are joined with "\n" unless the first one wrapped onto
     * the next; trailing blanks of each line are dropped. The caller holds the buffer's lock.
     */
    public static String getSelectionText(Point start, Point end, TerminalTextBuffer buffer) {
        if (start.y > end.y || (start.y == end.y && start.x > end.x)) {
            Point t = start;
            start = end;
            end = t;
        }
        StringBuilder sb = new StringBuilder();
        for (int y = start.y; y <= end.y; y++) {
            TerminalTextBuffer.Line line = buffer.getLine(y);
            char[] text = line == null ? new char[0] : line.text;
            int from = Math.min(y == start.y ? Math.max(start.x, 0) : 0, text.length);
            int to = Math.max(from, Math.min(y == end.y ? end.x : text.length, text.length));
            boolean joined = line != null && line.wrapped && to == text.length;
            String part = new String(text, from, to - from);
            sb.append(joined ? part : part.stripTrailing());
            if (y < end.y && !joined) sb.append('\n');
        }
        return sb.toString();
    }
}
