package com.melvatro;

import java.io.IOException;

/**
 * Thrown by the termination checks once the rendering thread has been interrupted.
 */
public class ForcedTerminationException extends IOException {

    /**
     * As an IOException it passes through every IO throws clause up to the caller of render.
     */
    public ForcedTerminationException() {
        super("rendering terminated");
    }

    public ForcedTerminationException(String message) {
        super(message);
    }
}
