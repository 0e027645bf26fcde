// Stand-in for JediTerm's TtyConnectorResizeStrategyProvider in this project's stubs (written from the callers, not the real library).
package com.jediterm.terminal;

public interface TtyConnectorResizeStrategyProvider {
    TtyConnectorResizeStrategy getResizeStrategy();
}
