package com.melvatro.util;

/**
 * Common base of the logging classes. A message is written to System.err when the object's log
 * level is at least the message's level: 8 error, 16 warning, 128 info, 256 debug, 512 trace.
 */
public class Base {

    protected short logLevel;
    protected String name;

    public Base() {
    }

    public Base(short logLevel, String name) {
        this.logLevel = logLevel;
        this.name = name;
    }

    public short getLogLevel() {
        return logLevel;
    }

    public void log(int level, String message) {
        // Higher levels are more verbose. At level 0 nothing prints; at 256 errors, warnings, info
        // and debug print.
        if (logLevel >= level) {
            // A null name falls back to the runtime class's simple name.
            System.err.println((name == null ? getClass().getSimpleName() : name) + ": " + message);
        }
    }
}
