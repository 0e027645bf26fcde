// Stand-in for JediTerm's JediTerminal in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.model;

import com.jediterm.terminal.TerminalOutputStream;
import com.jediterm.terminal.ui.TerminalPanel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A plain emulator: writes text into the buffer and acts on CR, LF, BS, TAB, BEL, cursor
 * movement, erase, insert/delete, scroll region, the alternate screen (1049/47/1047), bracketed
 * paste (2004), cursor keys and visibility (1, 25), status/position reports and the OSC 0/2
 * title. Every other sequence, SGR colours included, is read and ignored. Runs on the reader
 * thread with the buffer locked.
 */
public final class JediTerminal {
    private static final int TEXT = 0, ESC = 1, ESC_ARG = 2, CSI = 3, STRING = 4, STRING_ESC = 5;

    private final TerminalPanel myDisplay;
    private final TerminalTextBuffer myBuffer;
    private final List<Consumer<String>> myTitleListeners = new CopyOnWriteArrayList<>();
    private final StringBuilder mySeq = new StringBuilder();
    private int myState = TEXT;
    private boolean myOsc;
    private int myTop;
    private int myBottom = -1;
    private int mySavedX;
    private int mySavedY;

    public JediTerminal(TerminalPanel display, TerminalTextBuffer buffer) {
        myDisplay = display;
        myBuffer = buffer;
    }

    /** The listener gets each title an application sets with OSC 0 or 2. */
    public void addApplicationTitleListener(Consumer<String> listener) {
        myTitleListeners.add(listener);
    }

    /**
     * In the JediTerm library the character stream is parsed by JediEmulator, which calls
     * JediTerminal's methods; this stub parses the characters itself here.
     */
    public void process(char[] buf, int offset, int length) {
        for (int i = offset; i < offset + length; i++) process(buf[i]);
    }

    private void process(char c) {
        switch (myState) {
            case ESC -> escape(c);
            case ESC_ARG -> myState = TEXT;
            case CSI -> {
                if (c >= 0x40 && c <= 0x7E) {
                    myState = TEXT;
                    csi(c, mySeq.toString());
                } else if (c >= 0x20) {
                    mySeq.append(c);
                } else {
                    control(c);
                }
            }
            case STRING -> {
                if (c == 7) endString();
                else if (c == 27) myState = STRING_ESC;
                else if (mySeq.length() < 4096) mySeq.append(c);
            }
            case STRING_ESC -> endString();
            default -> {
                if (c < 0x20 || c == 0x7F) control(c);
                else print(c);
            }
        }
    }

    private void control(char c) {
        TerminalTextBuffer b = myBuffer;
        switch (c) {
            case 7 -> myDisplay.beep();
            case 8 -> b.cursorX = Math.max(0, Math.min(b.cursorX, b.getWidth() - 1) - 1);
            // Tabs here jump to the next multiple of 8 (column 13 goes to 16) and stops cannot be
            // set or cleared, whereas JediTerm keeps settable tab stops.
            case 9 -> b.cursorX = Math.min(b.getWidth() - 1, (b.cursorX / 8 + 1) * 8);
            case 10, 11, 12 -> lineFeed();
            case 13 -> b.cursorX = 0;
            case 27 -> myState = ESC;
            default -> {
            }
        }
    }

    /**
     * Each char takes one cell and wrapping is always on; JediTerm gives double-width characters
     * two cells and honours the autowrap mode (?7).
     */
    private void print(char c) {
        TerminalTextBuffer b = myBuffer;
        if (b.cursorX >= b.getWidth()) {
            b.getLine(b.cursorY).wrapped = true;
            b.cursorX = 0;
            lineFeed();
        }
        b.getLine(b.cursorY).text[b.cursorX++] = c;
    }

    private int bottom() {
        int h = myBuffer.getScreenLinesCount();
        return myBottom < 0 || myBottom >= h ? h - 1 : myBottom;
    }

    private int top() {
        return myTop < bottom() ? myTop : 0;
    }

    private void lineFeed() {
        if (myBuffer.cursorY == bottom()) myBuffer.scrollUp(top(), bottom(), true);
        else if (myBuffer.cursorY < myBuffer.getScreenLinesCount() - 1) myBuffer.cursorY++;
    }

    private void reverseIndex() {
        if (myBuffer.cursorY == top()) myBuffer.scrollDown(top(), bottom());
        else if (myBuffer.cursorY > 0) myBuffer.cursorY--;
    }

    private void escape(char c) {
        myState = TEXT;
        mySeq.setLength(0);
        switch (c) {
            case '[' -> myState = CSI;
            case ']', 'P', '_', '^', 'X' -> {
                myState = STRING;
                myOsc = c == ']';
            }
            // Charset designations such as ESC ( 0 are skipped, so DEC line-drawing characters
            // print as plain ASCII letters, whereas JediTerm maps them to box-drawing glyphs.
            case '(', ')', '*', '+', '#', '%', ' ' -> myState = ESC_ARG;
            case '7' -> saveCursor();
            case '8' -> restoreCursor();
            case 'D' -> lineFeed();
            case 'E' -> {
                myBuffer.cursorX = 0;
                lineFeed();
            }
            case 'M' -> reverseIndex();
            case 'c' -> {
                myBuffer.useAlternateBuffer(false);
                myTop = 0;
                myBottom = -1;
                eraseScreen(0, myBuffer.getScreenLinesCount());
                moveTo(0, 0);
            }
            default -> {
            }
        }
    }

    private void endString() {
        myState = TEXT;
        String s = mySeq.toString();
        int semi = s.indexOf(';');
        if (myOsc && semi > 0) {
            String code = s.substring(0, semi);
            if (code.equals("0") || code.equals("2")) {
                String title = s.substring(semi + 1);
                for (Consumer<String> listener : myTitleListeners) listener.accept(title);
            }
        }
    }

    private void csi(char fin, String seq) {
        char prefix = !seq.isEmpty() && "?<=>".indexOf(seq.charAt(0)) >= 0 ? seq.charAt(0) : 0;
        String[] parts = (prefix != 0 ? seq.substring(1) : seq).split(";", -1);
        int[] p = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                p[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                p[i] = 0;
            }
        }
        TerminalTextBuffer b = myBuffer;
        int n = Math.max(1, p[0]);
        int x = Math.min(b.cursorX, b.getWidth() - 1);
        int y = b.cursorY;
        int w = b.getWidth();
        if (prefix == '?') {
            if (fin == 'h' || fin == 'l') for (int mode : p) privateMode(mode, fin == 'h');
            return;
        }
        // Sequences with intermediate bytes (CSI ... $ p and the like) are none of those handled below.
        if (prefix != 0 || seq.chars().anyMatch(ch -> ch >= 0x20 && ch <= 0x2F)) return;
        switch (fin) {
            case 'A' -> moveTo(x, Math.max(y < top() ? 0 : top(), y - n));
            case 'B' -> moveTo(x, Math.min(y > bottom() ? b.getScreenLinesCount() - 1 : bottom(), y + n));
            case 'C' -> moveTo(x + n, y);
            case 'D' -> moveTo(x - n, y);
            case 'E' -> moveTo(0, Math.min(bottom(), y + n));
            case 'F' -> moveTo(0, Math.max(top(), y - n));
            case 'G', '`' -> moveTo(n - 1, y);
            case 'd' -> moveTo(x, n - 1);
            // Positions are always absolute here; JediTerm also supports origin mode (?6), which
            // makes them relative to the scroll region.
            case 'H', 'f' -> moveTo(p.length > 1 ? Math.max(1, p[1]) - 1 : 0, n - 1);
            case 'J' -> {
                if (p[0] == 0) {
                    b.erase(y, x, w);
                    eraseScreen(y + 1, b.getScreenLinesCount());
                } else if (p[0] == 1) {
                    eraseScreen(0, y);
                    b.erase(y, 0, x + 1);
                } else if (p[0] == 2) {
                    eraseScreen(0, b.getScreenLinesCount());
                } else if (p[0] == 3) {
                    b.clearHistory();
                }
            }
            case 'K' -> b.erase(y, p[0] == 0 ? x : 0, p[0] == 1 ? x + 1 : w);
            case '@' -> {
                char[] t = b.getLine(y).text;
                int k = Math.min(n, w - x);
                System.arraycopy(t, x, t, x + k, w - x - k);
                b.erase(y, x, x + k);
            }
            case 'P' -> {
                char[] t = b.getLine(y).text;
                int k = Math.min(n, w - x);
                System.arraycopy(t, x + k, t, x, w - x - k);
                b.erase(y, w - k, w);
            }
            case 'X' -> b.erase(y, x, x + n);
            case 'L' -> {
                if (y >= top() && y <= bottom()) for (int i = 0; i < n; i++) b.scrollDown(y, bottom());
            }
            case 'M' -> {
                if (y >= top() && y <= bottom()) for (int i = 0; i < n; i++) b.scrollUp(y, bottom(), false);
            }
            case 'S' -> {
                for (int i = 0; i < n; i++) b.scrollUp(top(), bottom(), false);
            }
            case 'T' -> {
                for (int i = 0; i < n; i++) b.scrollDown(top(), bottom());
            }
            case 'r' -> {
                myTop = n - 1;
                myBottom = p.length > 1 && p[1] > 0 ? p[1] - 1 : -1;
                moveTo(0, 0);
            }
            case 's' -> saveCursor();
            case 'u' -> restoreCursor();
            case 'n' -> {
                if (p[0] == 5) reply("\033[0n");
                if (p[0] == 6) reply("\033[" + (y + 1) + ";" + (x + 1) + "R");
            }
            case 'c' -> reply("\033[?1;2c");
            default -> {
            }
        }
    }

    /**
     * Modes not listed, mouse reporting modes such as 1000 included, are ignored here, while
     * JediTerm supports mouse reporting.
     */
    private void privateMode(int mode, boolean on) {
        switch (mode) {
            case 1 -> myDisplay.setApplicationCursorKeys(on);
            case 25 -> myBuffer.cursorVisible = on;
            case 47, 1047, 1049 -> {
                if (on == myBuffer.isUsingAlternateBuffer()) return;
                if (on && mode == 1049) saveCursor();
                myBuffer.useAlternateBuffer(on);
                myTop = 0;
                myBottom = -1;
                if (!on && mode == 1049) restoreCursor();
            }
            case 2004 -> myDisplay.setBracketedPasteMode(on);
            default -> {
            }
        }
    }

    private void eraseScreen(int from, int to) {
        for (int y = from; y < to; y++) myBuffer.erase(y, 0, myBuffer.getWidth());
    }

    private void moveTo(int x, int y) {
        myBuffer.cursorX = Math.max(0, Math.min(x, myBuffer.getWidth() - 1));
        myBuffer.cursorY = Math.max(0, Math.min(y, myBuffer.getScreenLinesCount() - 1));
    }

    private void saveCursor() {
        mySavedX = myBuffer.cursorX;
        mySavedY = myBuffer.cursorY;
    }

    private void restoreCursor() {
        moveTo(mySavedX, mySavedY);
    }

    private void reply(String s) {
        TerminalOutputStream out = myDisplay.getTerminalOutputStream();
        if (out != null) out.sendString(s, false);
    }
}
