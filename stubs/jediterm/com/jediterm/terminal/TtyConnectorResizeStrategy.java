// Stand-in for JediTerm's TtyConnectorResizeStrategy in this project's stubs (written from the callers, not the real library).
// The stand-in sends every resize at once, whichever strategy a connector names.
package com.jediterm.terminal;

public enum TtyConnectorResizeStrategy {
    IMMEDIATE, POSTPONED
}
