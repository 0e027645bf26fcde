// Stand-in for JediTerm's TerminalAction in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.ui;

import java.awt.event.KeyEvent;
import java.util.function.Predicate;
import javax.swing.KeyStroke;

/** A named action run by its keys or by name; the handler gets the key event (or null) and says whether it acted. */
public final class TerminalAction {
    private final TerminalActionPresentation presentation;
    private final Predicate<KeyEvent> handler;

    public TerminalAction(TerminalActionPresentation presentation, Predicate<KeyEvent> handler) {
        this.presentation = presentation;
        this.handler = handler;
    }

    public String getName() {
        return presentation.getName();
    }

    /** The stand-in shows no menu of actions, so hiding one changes nothing. */
    public TerminalAction withHidden(boolean hidden) {
        return this;
    }

    public boolean actionPerformed(KeyEvent e) {
        return handler.test(e);
    }

    boolean matches(KeyStroke keyStroke) {
        return presentation.getKeyStrokes().contains(keyStroke);
    }
}
