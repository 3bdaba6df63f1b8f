package com.melvatro;

/**
 * A message a render run reports (a warning about the input, a resource that failed to load).
 */
public class StatusMessage {
    public final int level;
    public final String text;

    public StatusMessage(int level, String text) {
        this.level = level;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
