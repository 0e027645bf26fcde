// Stand-in for JediTerm's JediTermWidget in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;
import java.awt.BorderLayout;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * The terminal panel with its scroll bar over the history, the emulator behind it, and the
 * thread that reads the connector once start() is called.
 */
public class JediTermWidget extends JPanel implements TerminalActionProvider {
    protected final SettingsProvider mySettingsProvider;
    private final TerminalTextBuffer myTextBuffer;
    private final TerminalPanel myTerminalPanel;
    private final JediTerminal myTerminal;
    private TtyConnector myTtyConnector;
    private TerminalActionProvider myNextProvider;
    private List<TerminalAction> myActions;
    private Thread myReader;

    public JediTermWidget(int columns, int rows, SettingsProvider settingsProvider) {
        super(new BorderLayout());
        mySettingsProvider = settingsProvider;
        myTextBuffer = new TerminalTextBuffer(columns, rows, settingsProvider::getBufferMaxLinesCount);
        myTerminalPanel = createTerminalPanel(settingsProvider, new StyleState(), myTextBuffer);
        myTerminal = new JediTerminal(myTerminalPanel, myTextBuffer);
        myTerminalPanel.setNextProvider(this);
        JScrollBar scrollBar = createScrollBar();
        scrollBar.setModel(myTerminalPanel.getScrollModel());
        add(myTerminalPanel, BorderLayout.CENTER);
        add(scrollBar, BorderLayout.EAST);
    }

    protected TerminalPanel createTerminalPanel(SettingsProvider settingsProvider, StyleState styleState, TerminalTextBuffer terminalTextBuffer) {
        return new TerminalPanel(settingsProvider, terminalTextBuffer, styleState);
    }

    protected JScrollBar createScrollBar() {
        return new JScrollBar();
    }

    public TerminalPanel getTerminalPanel() {
        return myTerminalPanel;
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return myTextBuffer;
    }

    public JediTerminal getTerminal() {
        return myTerminal;
    }

    public TtyConnector getTtyConnector() {
        return myTtyConnector;
    }

    public void setTtyConnector(TtyConnector ttyConnector) {
        myTtyConnector = ttyConnector;
        myTerminalPanel.setConnector(ttyConnector);
    }

    /** Reads the connector on its own thread until it ends (read gives -1), fails or close() is called. */
    public void start() {
        TtyConnector connector = myTtyConnector;
        if (connector == null || myReader != null) return;
        Thread reader = new Thread(() -> {
            char[] buf = new char[8192];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int n = connector.read(buf, 0, buf.length);
                    if (n < 0) break;
                    myTextBuffer.lock();
                    try {
                        myTerminal.process(buf, 0, n);
                    } finally {
                        myTextBuffer.unlock();
                    }
                    myTerminalPanel.terminalChanged();
                }
            } catch (Exception e) {
                // Closed under the reader (an interrupted or failed read): the reading ends.
            }
        }, "jediterm-reader-" + connector.getName());
        reader.setDaemon(true);
        myReader = reader;
        reader.start();
    }

    /** Stops the reader; the connector is left to its owner. */
    public void close() {
        Thread reader = myReader;
        if (reader != null) reader.interrupt();
    }

    @Override
    public List<TerminalAction> getActions() {
        if (myActions == null) {
            myActions = List.of(new TerminalAction(mySettingsProvider.getFindActionPresentation(), e -> {
                // This stub asks for the text in a dialog and selects only the first match.
                // JediTerm shows a search bar over the terminal and highlights every match.
                String text = JOptionPane.showInputDialog(this, "Find:", "Find", JOptionPane.PLAIN_MESSAGE);
                if (text != null && !text.isEmpty()) myTerminalPanel.find(text);
                myTerminalPanel.requestFocusInWindow();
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
}
