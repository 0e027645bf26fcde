// Stand-in for JediTerm's TerminalTextBuffer in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntSupplier;

/**
 * The screen (width x height cells), the history above it and the alternate screen. Line y of
 * getLine is a screen line for 0..height-1 and a history line for -historyCount..-1. The cursor
 * lives here too, so the panel can draw it. Everything is read and changed under lock().
 */
public final class TerminalTextBuffer {
    /** One line of cells; wrapped when its text runs on into the next line. */
    public static final class Line {
        /**
         * Cells hold bare characters with no text style here, unlike the lines of JediTerm's
         * buffer, which keep a style for each run of text.
         */
        public char[] text;
        public boolean wrapped;

        Line(int width) {
            text = new char[width];
            Arrays.fill(text, ' ');
        }
    }

    private final ReentrantLock myLock = new ReentrantLock();
    private final IntSupplier myMaxHistory;
    private final ArrayList<Line> myHistory = new ArrayList<>();
    private int myWidth;
    private int myHeight;
    private Line[] myScreen;
    private Line[] myMainScreen;

    /**
     * The cursor is kept in the buffer here. In JediTerm the cursor position belongs to
     * JediTerminal, not to the text buffer.
     */
    public int cursorX;
    public int cursorY;
    public boolean cursorVisible = true;

    public TerminalTextBuffer(int width, int height, IntSupplier maxHistory) {
        myWidth = width;
        myHeight = height;
        myMaxHistory = maxHistory;
        myScreen = blankScreen();
    }

    public void lock() {
        myLock.lock();
    }

    public void unlock() {
        myLock.unlock();
    }

    public int getWidth() {
        return myWidth;
    }

    public int getScreenLinesCount() {
        return myHeight;
    }

    public int getHistoryLinesCount() {
        return myHistory.size();
    }

    public boolean isUsingAlternateBuffer() {
        return myMainScreen != null;
    }

    public Line getLine(int y) {
        if (y >= 0) return y < myHeight ? myScreen[y] : null;
        int i = myHistory.size() + y;
        return i >= 0 ? myHistory.get(i) : null;
    }

    /** Moves lines top+1..bottom up one, blanks bottom; the top line goes to history when asked. */
    public void scrollUp(int top, int bottom, boolean toHistory) {
        if (toHistory && top == 0 && myMainScreen == null) {
            myHistory.add(myScreen[0]);
            int max = Math.max(0, myMaxHistory.getAsInt());
            // Trimmed in chunks, so adding a line costs no copy of the whole history.
            if (myHistory.size() > max) myHistory.subList(0, Math.min(myHistory.size(), myHistory.size() - max + max / 16)).clear();
        }
        System.arraycopy(myScreen, top + 1, myScreen, top, bottom - top);
        myScreen[bottom] = new Line(myWidth);
    }

    /** Moves lines top..bottom-1 down one and blanks top. */
    public void scrollDown(int top, int bottom) {
        System.arraycopy(myScreen, top, myScreen, top + 1, bottom - top);
        myScreen[top] = new Line(myWidth);
    }

    /** Blanks columns from..to-1 of screen line y. */
    public void erase(int y, int from, int to) {
        Line line = myScreen[y];
        Arrays.fill(line.text, Math.max(0, from), Math.min(to, myWidth), ' ');
        if (to >= myWidth) line.wrapped = false;
    }

    public void clearHistory() {
        myHistory.clear();
    }

    /** Switches to a blank alternate screen, or back to the main one. */
    public void useAlternateBuffer(boolean alternate) {
        if (alternate == isUsingAlternateBuffer()) return;
        if (alternate) {
            myMainScreen = myScreen;
            myScreen = blankScreen();
        } else {
            myScreen = myMainScreen;
            myMainScreen = null;
        }
    }

    /** Empties history and screen, keeping the cursor's line as the first one. */
    public void clearAll() {
        Line keep = myScreen[Math.min(cursorY, myHeight - 1)];
        myHistory.clear();
        myScreen = blankScreen();
        myScreen[0] = keep;
        cursorY = 0;
    }

    /** Sets a new size: lines are cut or padded; when the screen gets lower, lines above the cursor go to history. */
    public void resize(int width, int height) {
        if (width != myWidth) {
            for (Line[] screen : new Line[][]{myScreen, myMainScreen}) {
                if (screen == null) continue;
                for (Line line : screen) {
                    char[] text = Arrays.copyOf(line.text, width);
                    if (width > line.text.length) Arrays.fill(text, line.text.length, width, ' ');
                    line.text = text;
                }
            }
            myWidth = width;
        }
        if (myMainScreen != null) myMainScreen = resizeScreen(myMainScreen, height, 0, false);
        int drop = Math.max(0, cursorY - height + 1);
        myScreen = resizeScreen(myScreen, height, drop, myMainScreen == null);
        cursorY -= drop;
        myHeight = height;
        cursorX = Math.min(cursorX, width - 1);
    }

    private Line[] resizeScreen(Line[] screen, int height, int drop, boolean toHistory) {
        if (toHistory) myHistory.addAll(Arrays.asList(screen).subList(0, drop));
        Line[] result = new Line[height];
        for (int i = 0; i < height; i++) {
            result[i] = i + drop < screen.length ? screen[i + drop] : new Line(myWidth);
        }
        return result;
    }

    private Line[] blankScreen() {
        Line[] screen = new Line[myHeight];
        for (int i = 0; i < myHeight; i++) screen[i] = new Line(myWidth);
        return screen;
    }
}
