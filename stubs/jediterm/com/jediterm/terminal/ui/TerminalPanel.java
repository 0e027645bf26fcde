// Stand-in for JediTerm's TerminalPanel in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.ui;

import com.jediterm.core.compatibility.Point;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.CursorShape;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TerminalCopyPasteHandler;
import com.jediterm.terminal.TerminalOutputStream;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.SelectionUtil;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalSelection;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Draws the buffer in the settings' font and default colours, with the cursor and the
 * selection; sends keys to the connector after the action chain has had them; selects with
 * the mouse; reports each new size in cells to the connector.
 */
public class TerminalPanel extends JComponent implements TerminalActionProvider {
    private final SettingsProvider mySettings;
    private final TerminalTextBuffer myBuffer;
    private final DefaultBoundedRangeModel myScroll;
    private final AtomicBoolean myUpdatePending = new AtomicBoolean();
    private final Timer myBlinkTimer;
    private final TerminalOutputStream myOutputStream;
    private volatile TtyConnector myConnector;
    private TerminalActionProvider myNextProvider;
    private TerminalCopyPasteHandler myCopyPasteHandler;
    private List<TerminalAction> myActions;
    private Font myFont;
    private int myCellWidth;
    private int myCellHeight;
    private int myAscent;
    private int myColumns;
    private int myRows;
    private boolean mySizeSent;
    private Point mySelectionStart;
    private Point mySelectionEnd;
    private CursorShape myCursorShape = CursorShape.BLINK_BLOCK;
    private boolean myBlinkOn = true;
    private boolean myKeyHandled;
    private volatile boolean myBracketedPaste;
    private volatile boolean myApplicationCursorKeys;


    public TerminalPanel(SettingsProvider settingsProvider, TerminalTextBuffer terminalTextBuffer, StyleState styleState) {
        mySettings = settingsProvider;
        myBuffer = terminalTextBuffer;
        myColumns = terminalTextBuffer.getWidth();
        myRows = terminalTextBuffer.getScreenLinesCount();
        myScroll = new DefaultBoundedRangeModel(0, myRows, 0, myRows);
        myScroll.addChangeListener(e -> repaint());
        myOutputStream = (string, userInput) -> {
            TtyConnector connector = myConnector;
            if (connector != null) connector.write(string.getBytes(StandardCharsets.UTF_8));
            if (userInput) SwingUtilities.invokeLater(() -> myScroll.setValue(0));
        };
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        setOpaque(true);
        initFont();
        myBlinkTimer = new Timer(500, e -> {
            boolean blink = myCursorShape.isBlinking() && mySettings.caretBlinkingMs() > 0;
            if (blink) ((Timer) e.getSource()).setDelay(mySettings.caretBlinkingMs());
            if (blink || !myBlinkOn) {
                myBlinkOn = !blink || !myBlinkOn;
                repaint();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                handleKeyPressed(e);
            }

            @Override
            public void keyTyped(KeyEvent e) {
                handleKeyTyped(e);
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only press-and-drag selection exists in this stub. JediTerm also selects a word
                // on a double click and a line on a triple click.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                requestFocusInWindow();
                mySelectionStart = cellAt(e);
                mySelectionEnd = null;
                repaint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || mySelectionStart == null) return;
                mySelectionEnd = cellAt(e);
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || !mySettings.copyOnSelect()) return;
                String text = selectionText();
                if (text != null) getCopyPasteHandler().setContents(text, false);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                myScroll.setValue(myScroll.getValue() + 3 * e.getWheelRotation());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                sizeChanged();
            }
        });
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) sizeChanged();
        });
    }

    // ---- what subclasses may change ----

    /** Copy and paste go through the system clipboard (or the selection clipboard when asked and there is one). */
    protected TerminalCopyPasteHandler createCopyPasteHandler() {
        return new TerminalCopyPasteHandler() {
            @Override
            public String getContents(boolean useSystemSelectionClipboardIfAvailable) {
                try {
                    return (String) clipboard(useSystemSelectionClipboardIfAvailable).getData(DataFlavor.stringFlavor);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void setContents(String text, boolean useSystemSelectionClipboardIfAvailable) {
                StringSelection contents = new StringSelection(text);
                try {
                    clipboard(useSystemSelectionClipboardIfAvailable).setContents(contents, contents);
                } catch (Exception ignored) {
                    // Clipboard busy or absent: nothing copied.
                }
            }

            private java.awt.datatransfer.Clipboard clipboard(boolean selection) {
                java.awt.datatransfer.Clipboard primary = selection ? Toolkit.getDefaultToolkit().getSystemSelection() : null;
                return primary != null ? primary : Toolkit.getDefaultToolkit().getSystemClipboard();
            }
        };
    }

    /**
     * The text and style arguments are ignored here, so every character gets the one settings
     * font. JediTerm's TerminalPanel picks bold or italic variants from the style.
     */
    public Font getFontToDisplay(char[] text, int start, int end, TextStyle style) {
        return myFont;
    }

    public void setBracketedPasteMode(boolean enabled) {
        myBracketedPaste = enabled;
    }

    /** Rings the bell (BEL from the session). */
    public void beep() {
        if (mySettings.audibleBell()) Toolkit.getDefaultToolkit().beep();
    }

    /** Mouse reporting to the application is not in the stand-in, so no mouse action is remote. */
    public boolean isRemoteMouseAction(MouseEvent e) {
        return false;
    }

    // ---- state the callers read and set ----

    public TerminalTextBuffer getTerminalTextBuffer() {
        return myBuffer;
    }

    /** Null while no connector is attached. */
    public TerminalOutputStream getTerminalOutputStream() {
        return myConnector == null ? null : myOutputStream;
    }

    public void setApplicationCursorKeys(boolean enabled) {
        myApplicationCursorKeys = enabled;
    }

    public void setDefaultCursorShape(CursorShape shape) {
        myCursorShape = shape;
        myBlinkOn = true;
        repaint();
    }

    /** Null when nothing is selected. */
    public TerminalSelection getSelection() {
        Point start = mySelectionStart;
        Point end = mySelectionEnd;
        if (start == null || end == null || (start.x == end.x && start.y == end.y)) return null;
        boolean ordered = start.y < end.y || (start.y == end.y && start.x < end.x);
        return ordered ? new TerminalSelection(start, end) : new TerminalSelection(end, start);
    }

    public void selectAll() {
        myBuffer.lock();
        try {
            mySelectionStart = new Point(0, -myBuffer.getHistoryLinesCount());
            mySelectionEnd = new Point(myBuffer.getWidth(), myBuffer.getScreenLinesCount() - 1);
        } finally {
            myBuffer.unlock();
        }
        repaint();
    }

    /** Re-reads the font, re-derives the cell size and reports a size change. */
    public void reinitFontAndResize() {
        initFont();
        sizeChanged();
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(myColumns * myCellWidth, myRows * myCellHeight);
    }

    // ---- actions ----

    @Override
    public List<TerminalAction> getActions() {
        if (myActions == null) {
            myActions = List.of(
                new TerminalAction(mySettings.getCopyActionPresentation(), e -> {
                    String text = selectionText();
                    if (text == null) return false;
                    getCopyPasteHandler().setContents(text, false);
                    // A copy from the keyboard ends the selection, so the same keys reach the session next time.
                    if (e != null) clearSelection();
                    return true;
                }),
                new TerminalAction(mySettings.getPasteActionPresentation(), e -> {
                    String text = getCopyPasteHandler().getContents(false);
                    if (text == null || text.isEmpty()) return false;
                    myOutputStream.sendString(myBracketedPaste ? "\033[200~" + text + "\033[201~" : text, true);
                    return true;
                }),
                new TerminalAction(mySettings.getSelectAllActionPresentation(), e -> {
                    selectAll();
                    return true;
                }),
                new TerminalAction(mySettings.getClearBufferActionPresentation(), e -> {
                    myBuffer.lock();
                    try {
                        myBuffer.clearAll();
                    } finally {
                        myBuffer.unlock();
                    }
                    clearSelection();
                    terminalChanged();
                    return true;
                }),
                new TerminalAction(mySettings.getLineUpActionPresentation(), e -> {
                    myScroll.setValue(myScroll.getValue() - 1);
                    return true;
                }),
                new TerminalAction(mySettings.getLineDownActionPresentation(), e -> {
                    myScroll.setValue(myScroll.getValue() + 1);
                    return true;
                }));
        }
        return myActions;
    }

    @Override
    public TerminalActionProvider getNextProvider() {
        return myNextProvider;
    }

    @Override
    public void setNextProvider(TerminalActionProvider provider) {
        myNextProvider = provider;
    }

    // ---- used by the widget ----

    void setConnector(TtyConnector connector) {
        myConnector = connector;
        mySizeSent = false;
        sizeChanged();
    }

    DefaultBoundedRangeModel getScrollModel() {
        return myScroll;
    }

    /** Called by the reader after each chunk of output: the scroll range and the picture are brought up to date. */
    void terminalChanged() {
        if (myUpdatePending.getAndSet(true)) return;
        SwingUtilities.invokeLater(() -> {
            myUpdatePending.set(false);
            int history;
            myBuffer.lock();
            try {
                history = myBuffer.getHistoryLinesCount();
            } finally {
                myBuffer.unlock();
            }
            int value = Math.max(-history, Math.min(0, myScroll.getValue()));
            myScroll.setRangeProperties(value, myRows, -history, myRows, false);
            repaint();
        });
    }

    /** Selects the first match of the text, oldest line first; false when there is none. */
    boolean find(String text) {
        myBuffer.lock();
        try {
            for (int y = -myBuffer.getHistoryLinesCount(); y < myBuffer.getScreenLinesCount(); y++) {
                int x = new String(myBuffer.getLine(y).text).indexOf(text);
                if (x < 0) continue;
                mySelectionStart = new Point(x, y);
                mySelectionEnd = new Point(x + text.length(), y);
                myScroll.setValue(y - myRows / 2);
                repaint();
                return true;
            }
            return false;
        } finally {
            myBuffer.unlock();
        }
    }

    // ---- painting ----

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        TextStyle style = mySettings.getDefaultStyle();
        Color fg = color(style.getForeground(), mySettings.getDefaultForeground(), true);
        Color bg = color(style.getBackground(), mySettings.getDefaultBackground(), false);
        TextStyle selection = mySettings.getSelectionColor();
        Color selectionFg = color(selection.getForeground(), mySettings.getDefaultForeground(), true);
        Color selectionBg = color(selection.getBackground(), mySettings.getDefaultBackground(), false);
        g.setColor(bg);
        g.fillRect(0, 0, getWidth(), getHeight());
        TerminalSelection selected = getSelection();
        int w = myCellWidth;
        int h = myCellHeight;
        myBuffer.lock();
        try {
            int top = myScroll.getValue();
            for (int row = 0; row < myRows; row++) {
                int y = top + row;
                TerminalTextBuffer.Line line = myBuffer.getLine(y);
                if (line == null) continue;
                char[] text = line.text;
                int n = Math.min(text.length, myColumns);
                int selFrom = 0;
                int selTo = 0;
                if (selected != null && y >= selected.getStart().y && y <= selected.getEnd().y) {
                    selFrom = y == selected.getStart().y ? selected.getStart().x : 0;
                    selTo = y == selected.getEnd().y ? selected.getEnd().x : myColumns;
                    g.setColor(selectionBg);
                    g.fillRect(selFrom * w, row * h, Math.max(0, selTo - selFrom) * w, h);
                }
                // Every character is drawn in the default colours, or the selection colours,
                // because this stub's buffer keeps no per-cell style. JediTerm draws each run of
                // text in its own colours and font.
                for (int i = 0; i < n; i++) {
                    if (text[i] == ' ') continue;
                    g.setFont(getFontToDisplay(text, i, i + 1, style));
                    g.setColor(i >= selFrom && i < selTo ? selectionFg : fg);
                    g.drawChars(text, i, 1, i * w, row * h + myAscent);
                }
            }
            int cursorRow = myBuffer.cursorY - top;
            if (myBuffer.cursorVisible && myBlinkOn && cursorRow >= 0 && cursorRow < myRows) {
                int column = Math.min(myBuffer.cursorX, myColumns - 1);
                int x = column * w;
                int y = cursorRow * h;
                g.setColor(fg);
                switch (myCursorShape) {
                    case BLINK_UNDERLINE, STEADY_UNDERLINE -> g.fillRect(x, y + h - 2, w, 2);
                    case BLINK_VERTICAL_BAR, STEADY_VERTICAL_BAR -> g.fillRect(x, y, 2, h);
                    default -> {
                        if (!isFocusOwner()) {
                            g.drawRect(x, y, w - 1, h - 1);
                            break;
                        }
                        g.fillRect(x, y, w, h);
                        TerminalTextBuffer.Line line = myBuffer.getLine(myBuffer.cursorY);
                        if (column < line.text.length) {
                            g.setFont(getFontToDisplay(line.text, column, column + 1, style));
                            g.setColor(bg);
                            g.drawChars(line.text, column, 1, x, y + myAscent);
                        }
                    }
                }
            }
        } finally {
            myBuffer.unlock();
            g.dispose();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        myBlinkTimer.start();
    }

    @Override
    public void removeNotify() {
        myBlinkTimer.stop();
        super.removeNotify();
    }

    // ---- inner workings ----

    private Color color(TerminalColor color, TerminalColor fallback, boolean foreground) {
        TerminalColor c = color != null ? color : fallback;
        return c.toColor(mySettings.getTerminalColorPalette(), foreground).toAwtColor();
    }

    private void initFont() {
        myFont = mySettings.getTerminalFont();
        FontMetrics metrics = getFontMetrics(myFont);
        myCellWidth = Math.max(1, metrics.charWidth('W'));
        myCellHeight = Math.max(1, metrics.getHeight());
        myAscent = metrics.getAscent();
    }

    /** Fits the buffer to the size in cells; tells the connector when that changed, or when first shown. */
    private void sizeChanged() {
        if (getWidth() <= 0 || getHeight() <= 0) return;
        int columns = Math.max(1, getWidth() / myCellWidth);
        int rows = Math.max(1, getHeight() / myCellHeight);
        boolean changed = columns != myColumns || rows != myRows;
        if (changed) {
            myBuffer.lock();
            try {
                myBuffer.resize(columns, rows);
            } finally {
                myBuffer.unlock();
            }
            myColumns = columns;
            myRows = rows;
            terminalChanged();
        }
        TtyConnector connector = myConnector;
        if (connector != null && (changed || (!mySizeSent && isShowing()))) {
            mySizeSent = mySizeSent || isShowing();
            connector.resize(new TermSize(columns, rows));
        }
    }

    private TerminalCopyPasteHandler getCopyPasteHandler() {
        if (myCopyPasteHandler == null) myCopyPasteHandler = createCopyPasteHandler();
        return myCopyPasteHandler;
    }

    private Point cellAt(MouseEvent e) {
        int x = Math.max(0, Math.min(myColumns, Math.round((float) e.getX() / myCellWidth)));
        int y = Math.max(0, Math.min(myRows - 1, e.getY() / myCellHeight));
        return new Point(x, y + myScroll.getValue());
    }

    private String selectionText() {
        TerminalSelection selection = getSelection();
        if (selection == null) return null;
        myBuffer.lock();
        try {
            return SelectionUtil.getSelectionText(selection.getStart(), selection.getEnd(), myBuffer);
        } finally {
            myBuffer.unlock();
        }
    }

    private void clearSelection() {
        mySelectionStart = null;
        mySelectionEnd = null;
        repaint();
    }

    private void handleKeyPressed(KeyEvent e) {
        myKeyHandled = false;
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
        for (TerminalActionProvider p = this; p != null; p = p.getNextProvider()) {
            for (TerminalAction action : p.getActions()) {
                if (action.matches(stroke) && action.actionPerformed(e)) {
                    myKeyHandled = true;
                    e.consume();
                    return;
                }
            }
        }
        String keys = keySequence(e);
        if (keys == null) return;
        if (e.isAltDown() && mySettings.altSendsEscape()) keys = "\033" + keys;
        myOutputStream.sendString(keys, true);
        myKeyHandled = true;
        e.consume();
    }

    private void handleKeyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (myKeyHandled || c == KeyEvent.CHAR_UNDEFINED || c < 0x20 || c == 0x7F || (e.isControlDown() && !e.isAltDown())) {
            e.consume();
            return;
        }
        boolean escape = e.isAltDown() && !e.isControlDown() && mySettings.altSendsEscape();
        myOutputStream.sendString(escape ? "\033" + c : String.valueOf(c), true);
        e.consume();
    }

    /** The bytes for a key that types no character: Enter, Backspace, arrows, Ctrl+letter and the like. */
    private String keySequence(KeyEvent e) {
        String cursor = myApplicationCursorKeys ? "\033O" : "\033[";
        int code = e.getKeyCode();
        switch (code) {
            case KeyEvent.VK_ENTER: return "\r";
            case KeyEvent.VK_BACK_SPACE: return "\177";
            case KeyEvent.VK_TAB: return e.isShiftDown() ? "\033[Z" : "\t";
            case KeyEvent.VK_ESCAPE: return "\033";
            case KeyEvent.VK_UP: return cursor + "A";
            case KeyEvent.VK_DOWN: return cursor + "B";
            case KeyEvent.VK_RIGHT: return cursor + "C";
            case KeyEvent.VK_LEFT: return cursor + "D";
            case KeyEvent.VK_HOME: return cursor + "H";
            case KeyEvent.VK_END: return cursor + "F";
            case KeyEvent.VK_PAGE_UP: return "\033[5~";
            case KeyEvent.VK_PAGE_DOWN: return "\033[6~";
            case KeyEvent.VK_INSERT: return "\033[2~";
            case KeyEvent.VK_DELETE: return "\033[3~";
            default:
                if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
                    return code <= KeyEvent.VK_F4
                        ? "\033O" + (char) ('P' + code - KeyEvent.VK_F1)
                        : "\033[" + new int[]{15, 17, 18, 19, 20, 21, 23, 24}[code - KeyEvent.VK_F5] + "~";
                }
                if (e.isControlDown() && code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
                    return String.valueOf((char) (code - KeyEvent.VK_A + 1));
                }
                return null;
        }
    }
}
