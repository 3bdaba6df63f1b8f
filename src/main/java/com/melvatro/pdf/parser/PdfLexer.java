/*
 * Tokenizes the byte range from pos to end and builds PDF objects from it, one readObject call at
 * a time, moving pos forward. readObject dispatches on the first byte to names, literal and hex
 * strings, dictionaries, arrays, numbers, references, booleans and null. Dictionaries and arrays
 * recurse back into it. An integer followed by a generation and R becomes a reference whose id
 * comes from the store's table, with base added. Before reading an encrypted object, the store
 * sets decryptor, number and generation, and string applies them to every string inside that
 * object.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNull;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;

import java.io.ByteArrayOutputStream;

/**
 * Reads PDF objects from a byte array. References are made against the store's table, with the
 * store's base added to the file's object numbers. Strings are decrypted when a decryptor is set
 * (with the key of the object being read).
 */
public class PdfLexer {

    /**
     * The array is not copied; the store reads stream bytes from it right after readObject
     * returns.
     */
    final byte[] buf;
    int pos;
    /**
     * The exclusive end of the readable range. It may be less than buf.length, as for the offset
     * table at the start of an object stream.
     */
    final int end;
    private final ObjectStore store;
    private final int base;
    /**
     * Null keeps strings as read. number and generation matter only when it is set, and must be
     * those of the enclosing indirect object.
     */
    PdfEncryption.Encryptor decryptor;
    int number;
    int generation;

    public PdfLexer(byte[] buf, int pos, int end, ObjectStore store, int base) {
        this.buf = buf;
        this.pos = pos;
        this.end = end;
        this.store = store;
        this.base = base;
    }

    public static boolean isWhitespace(int c) {
        // White space is NUL, tab, line feed, form feed, carriage return and space.
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    static boolean isDelimiter(int c) {
        return "()<>[]{}/%".indexOf(c) >= 0;
    }

    void skipSpace() {
        while (pos < end) {
            int c = buf[pos] & 255;
            // A comment runs to the end of its line and counts as white space; the outer loop then
            // skips the line break itself.
            if (c == '%') {
                while (pos < end && buf[pos] != '\n' && buf[pos] != '\r') {
                    pos++;
                }
            } else if (isWhitespace(c)) {
                pos++;
            } else {
                return;
            }
        }
    }

    /**
     * The next run of regular characters (a keyword or a number), after white space.
     */
    String readToken() {
        skipSpace();
        int start = pos;
        // Stops at white space or a delimiter without consuming it. At a delimiter or at the end,
        // the token is empty.
        while (pos < end && !isWhitespace(buf[pos] & 255) && !isDelimiter(buf[pos] & 255)) {
            pos++;
        }
        return new String(buf, start, pos - start, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    boolean startsWith(String keyword) {
        skipSpace();
        // Does not consume the keyword, only the space before it, so callers add its length to pos
        // themselves. Only the keyword's bytes are compared, not what follows them.
        if (pos + keyword.length() > end) {
            return false;
        }
        for (int i = 0; i < keyword.length(); i++) {
            if (buf[pos + i] != keyword.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    long readLong() throws PdfParseException {
        String t = readToken();
        try {
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            // pos here is already past the bad token.
            throw new PdfParseException("Number expected at " + pos + ", found '" + t + "'");
        }
    }

    private <T extends PdfObject> T attach(T o) {
        // Makes the store both owner and writer of a new leaf object. Arrays, dictionaries and
        // references get the store through their constructors instead.
        o.store = store;
        o.writer = store;
        return o;
    }

    public PdfObject readObject() throws PdfParseException {
        skipSpace();
        if (pos >= end) {
            // An empty range, or one holding only white space and comments, ends here.
            throw new PdfParseException("Unexpected end of data");
        }
        int c = buf[pos] & 255;
        switch (c) {
            case '/':
                pos++;
                return attach(new PdfName(readName()));
            case '(':
                pos++;
                return readLiteral();
            case '<':
                // A double '<' opens a dictionary; a single one starts a hex string.
                if (pos + 1 < end && buf[pos + 1] == '<') {
                    pos += 2;
                    return readDictionary();
                }
                pos++;
                return readHex();
            case '[':
                pos++;
                PdfArray array = new PdfArray(store);
                while (true) {
                    skipSpace();
                    if (pos >= end) {
                        throw new PdfParseException("Unterminated array");
                    }
                    if (buf[pos] == ']') {
                        pos++;
                        return array;
                    }
                    array.add(readObject());
                }
            default:
                // A leading sign or point also marks a number, so "-.5" and "+3" both go to
                // readNumber.
                if (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.') {
                    return readNumber();
                }
                String t = readToken();
                if (t.equals("true") || t.equals("false")) {
                    return attach(new PdfBoolean(t.equals("true")));
                }
                if (t.equals("null")) {
                    return attach(new PdfNull());
                }
                // When the token is empty, because the byte is a delimiter such as ')', the
                // message shows that single character instead.
                throw new PdfParseException("Unexpected token '" + (t.isEmpty() ? String.valueOf((char) c) : t)
                        + "' at " + pos);
        }
    }

    private PdfObject readNumber() throws PdfParseException {
        String t = readToken();
        if (t.indexOf('.') < 0) {
            long v;
            try {
                v = Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
            } catch (NumberFormatException e) {
                throw new PdfParseException("Bad number '" + t + "' at " + pos);
            }
            // "n g R" is a reference
            int save = pos;
            skipSpace();
            // Lookahead: the number must be non-negative and the next byte a digit. So "12 0 R" is
            // a reference, while "12 0 obj" and "12 /A" fall back to the integer 12.
            if (v >= 0 && pos < end && buf[pos] >= '0' && buf[pos] <= '9') {
                String g = readToken();
                skipSpace();
                // R must stand alone, followed by white space, a delimiter or the end, and g must
                // be all digits. So "1 2 Rx" and "1 2.5 R" are not references.
                if (pos < end && buf[pos] == 'R' && (pos + 1 >= end || isWhitespace(buf[pos + 1] & 255)
                        || isDelimiter(buf[pos + 1] & 255)) && g.chars().allMatch(Character::isDigit)) {
                    pos++;
                    // base is added, so with base 100 the file's object 5 refers to store number
                    // 105. While the tables are read, an unknown number gets a new table entry.
                    return new PdfReference(store.getObjectId((int) v + base, Integer.parseInt(g)), store);
                }
            }
            // Not a reference: rewinds before the generation and R so they are read later as
            // separate objects.
            pos = save;
            // Integers beyond int range become reals, for example 3000000000.
            if (v == (int) v) {
                return attach(new PdfInteger((int) v));
            }
            return attach(new PdfReal(v));
        }
        try {
            // A lone "-" or "." reads as 0; other tokens with a point go through Float, so "-.5"
            // gives -0.5.
            return attach(new PdfReal(t.equals("-") || t.equals(".") ? 0 : Float.parseFloat(t)));
        } catch (NumberFormatException e) {
            throw new PdfParseException("Bad number '" + t + "' at " + pos);
        }
    }

    private String readName() {
        StringBuilder sb = new StringBuilder();
        while (pos < end) {
            int c = buf[pos] & 255;
            if (isWhitespace(c) || isDelimiter(c)) {
                break;
            }
            // '#' followed by two hex digits stands for one byte, so "#20" is a space. A '#'
            // without them is kept as it is.
            if (c == '#' && pos + 2 < end && Character.digit(buf[pos + 1], 16) >= 0 && Character.digit(buf[pos + 2], 16) >= 0) {
                c = Character.digit(buf[pos + 1], 16) * 16 + Character.digit(buf[pos + 2], 16);
                pos += 2;
            }
            // Each byte becomes one char, so names hold ISO-8859-1 text.
            sb.append((char) c);
            pos++;
        }
        return sb.toString();
    }

    private PdfDictionary readDictionary() throws PdfParseException {
        PdfDictionary dict = new PdfDictionary(store);
        while (true) {
            skipSpace();
            // The closing ">>" is checked before any key, so "<< >>" returns an empty dictionary.
            if (pos + 1 < end && buf[pos] == '>' && buf[pos + 1] == '>') {
                pos += 2;
                return dict;
            }
            if (pos >= end || buf[pos] != '/') {
                throw new PdfParseException("Name expected in dictionary at " + pos);
            }
            pos++;
            String key = readName();
            PdfObject value = readObject();
            // A null value is dropped, so its key reads as absent; array elements keep nulls.
            if (!(value instanceof PdfNull)) {
                dict.entries.put(key, value);
            }
        }
    }

    private PdfString readLiteral() throws PdfParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Balanced parentheses nest without escapes, and depth counts them. For example, "(a(b)c)"
        // reads as "a(b)c".
        int depth = 1;
        while (true) {
            if (pos >= end) {
                throw new PdfParseException("Unterminated string");
            }
            int c = buf[pos++] & 255;
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                break;
            } else if (c == '\r') {
                // an end of line in a string is one line feed
                if (pos < end && buf[pos] == '\n') {
                    pos++;
                }
                c = '\n';
            } else if (c == '\\' && pos < end) {
                c = buf[pos++] & 255;
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case '\r':
                        if (pos < end && buf[pos] == '\n') {
                            pos++;
                        }
                        // A backslash before a line end joins the lines; both are dropped.
                        continue;
                    case '\n':
                        continue;
                    // Up to three octal digits give one byte, with anything over 255 wrapped:
                    // "\101" is 'A' and "\400" is 0. Any other escaped byte, such as '(' or a
                    // backslash, stands for itself.
                    default:
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int i = 0; i < 2 && pos < end && buf[pos] >= '0' && buf[pos] <= '7'; i++) {
                                v = v * 8 + buf[pos++] - '0';
                            }
                            c = v & 255;
                        }
                }
            }
            out.write(c);
        }
        return string(out.toByteArray(), false);
    }

    private PdfString readHex() throws PdfParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hi = -1;
        while (true) {
            if (pos >= end) {
                throw new PdfParseException("Unterminated hex string");
            }
            int c = buf[pos++] & 255;
            if (c == '>') {
                break;
            }
            int d = Character.digit(c, 16);
            // White space and any other non-hex byte are skipped.
            if (d < 0) {
                continue;
            }
            if (hi < 0) {
                hi = d;
            } else {
                out.write(hi * 16 + d);
                hi = -1;
            }
        }
        // An odd count of digits ends with a zero nibble, so "<ABC>" gives AB C0.
        if (hi >= 0) {
            out.write(hi * 16);
        }
        return string(out.toByteArray(), true);
    }

    private PdfString string(byte[] bytes, boolean hex) {
        if (decryptor != null) {
            // Decrypts the unescaped bytes with the key of the enclosing object, since the RC4
            // encrypt call also decrypts.
            bytes = decryptor.encrypt(bytes, number, generation);
        }
        return attach(new PdfString(bytes, hex));
    }
}
