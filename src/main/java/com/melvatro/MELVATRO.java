package com.melvatro;

/**
 * The public rendering API: one instance per rendering job.
 */
public class MELVATRO {

    private static final String VERSION = "MELVATRO 1.0";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Throws once the thread that renders has been interrupted, so that a job can be stopped.
     */
    public void testTermination() throws ForcedTerminationException {
        if (Thread.currentThread().isInterrupted()) {
            throw new ForcedTerminationException();
        }
    }
}
