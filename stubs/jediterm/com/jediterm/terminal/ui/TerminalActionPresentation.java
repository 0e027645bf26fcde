// Stand-in for JediTerm's TerminalActionPresentation in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.ui;

import java.util.List;
import javax.swing.KeyStroke;

/** An action's name and the keys that run it. */
public final class TerminalActionPresentation {
    private final String name;
    private final List<KeyStroke> keyStrokes;

    public TerminalActionPresentation(String name, List<KeyStroke> keyStrokes) {
        this.name = name;
        this.keyStrokes = keyStrokes;
    }

    public TerminalActionPresentation(String name, KeyStroke keyStroke) {
        this(name, List.of(keyStroke));
    }

    public String getName() {
        return name;
    }

    public List<KeyStroke> getKeyStrokes() {
        return keyStrokes;
    }
}
