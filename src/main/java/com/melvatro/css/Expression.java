/*
 * Wraps a CSS value as unquoted text. write prints it back as a double-quoted string, and equality
 * and hashing depend only on that text.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/** A CSS value: an identifier or a string, kept unquoted. */
public class Expression {
    public String value;

    public Expression(String value) {
        this.value = value;
    }

    public void write(PrintWriter out) {
        out.print('"');
        // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
        // doubled.
        out.print(value.replace("\\", "\\\\").replace("\"", "\\\""));
        out.print('"');
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Expression && ((Expression)obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
