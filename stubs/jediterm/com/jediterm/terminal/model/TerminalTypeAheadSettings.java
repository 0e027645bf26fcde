// Stand-in for JediTerm's TerminalTypeAheadSettings in this project's stubs (written from the callers, not the real library).
// The stand-in has no type-ahead prediction; the settings are only carried.
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

public final class TerminalTypeAheadSettings {
    private final boolean enabled;
    private final long latencyThresholdNanos;
    private final TextStyle typeAheadStyle;

    public TerminalTypeAheadSettings(boolean enabled, long latencyThresholdNanos, TextStyle typeAheadStyle) {
        this.enabled = enabled;
        this.latencyThresholdNanos = latencyThresholdNanos;
        this.typeAheadStyle = typeAheadStyle;
    }
}
