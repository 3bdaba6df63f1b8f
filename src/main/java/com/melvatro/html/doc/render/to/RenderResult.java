/*
 * Carries the outcome of a render call: finished or stopped flags, a result kind, a position to
 * continue from, a required width and a new-row request. The constructors that take a context also
 * write the continue position back into that context's offsetX.
 */
package com.melvatro.html.doc.render.to;

/**
 * render() call result encapsulation
 */
public class RenderResult {

    /**
     * These constants are shared instances with public mutable fields; COMPLETE is the same object
     * as OK.
     */
    public static final RenderResult OK = new RenderResult();
    public static final RenderResult FINISHED = new RenderResult(true, false);
    public static final RenderResult STOPPED = new RenderResult(false, true);
    public static final RenderResult COMPLETE = OK;

    public boolean finished;
    public boolean stopped;

    public int kind;

    public int continueFrom;
    public float requiredWidth;
    public boolean needNewRow;

    public RenderResult() {
    }

    public RenderResult(boolean finished, boolean stopped) {
        this.finished = finished;
        this.stopped = stopped;
    }

    public RenderResult(RenderTarget context) {
        kind = RenderContext.KIND_1;
        // Each part is truncated before summing, so a baseOffset of 10.7 and a width of 200.9 give
        // 210, which is also stored into the context.
        continueFrom = ((int) context.baseOffset + (int) context.getAvailableWidth());
        context.offsetX = continueFrom;
    }

    public RenderResult(int kind, RenderTarget context) {
        this(kind, context, 0);
    }

    public RenderResult(int kind, RenderTarget context, int deltaToCheck) {
        this.kind = kind;
        continueFrom = ((int) context.baseOffset + (int) context.getAvailableWidth());
        context.offsetX = continueFrom;
    }

    public RenderResult(int continueFrom) {
        this.continueFrom = continueFrom;
    }


    public RenderResult(int continueFrom, boolean needNewRow) {
        this(continueFrom);
        this.needNewRow = needNewRow;
    }


    public RenderResult(float requiredWidth) {
        this.requiredWidth = requiredWidth;
    }

    @Override
    public String toString() {
        // OK is recognised by identity; every other result prints its continuation fields.
        return this == OK ? "OK" : "continueFrom: " + continueFrom + ", requiredWidth: " + requiredWidth + ", needNewRow: " + needNewRow;
    }
}
