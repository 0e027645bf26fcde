// Stand-in for JediTerm's TerminalActionProvider in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal.ui;

import java.util.List;

/** A link in the chain of actions a key press meets: this provider's actions, then the next provider's. */
public interface TerminalActionProvider {
    List<TerminalAction> getActions();

    TerminalActionProvider getNextProvider();

    void setNextProvider(TerminalActionProvider provider);
}
