package com.melvatro.html.doc.render.to;

/**
 * Receives the progress of a render run in percent.
 */
public interface ProgressMonitor {
    /**
     * Called with the share of the run done so far, in percent, and a message to show with it.
     */
    void report(int percent, String message);
}
