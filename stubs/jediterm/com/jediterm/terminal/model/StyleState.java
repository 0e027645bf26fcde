// Stand-in for JediTerm's StyleState in this project's stubs (written from the callers, not the real library).
// The stand-in ignores SGR, so there is no style to track: the widget hands this to the panel and nothing reads it.
package com.jediterm.terminal.model;

/**
 * Empty in this stub, unlike JediTerm's StyleState, which holds the current text style.
 */
public final class StyleState {
}
