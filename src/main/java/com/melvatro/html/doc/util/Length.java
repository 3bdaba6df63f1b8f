package com.melvatro.html.doc.util;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ElementNode;

/**
 * A CSS/HTML length: a value and its kind. Fixed values are in render units (px), or in em when
 * {@link #em} is set; Percent holds the percentage (25 for 25%); Relative is an HTML "n*" weight.
 */
public class Length {
    public enum Type { Fixed, Percent, Relative, Auto, Undefined }

    /** The older name of {@link Type}; each constant maps to the Type of the same name. */
    public enum Unit { Fixed, Percent, Relative, Auto, Undefined }

    /**
     * Shared instances: of with a negative value and parse("auto") both return this same AUTO
     * object.
     */
    private static final Length AUTO = new Length(Type.Auto, 0, false);
    private static final Length UNDEFINED = new Length(Type.Undefined, 0, false);

    private final Type type;
    private final float value;
    public final boolean em;

    private Length(Type type, float value, boolean em) {
        this.type = type;
        this.value = value;
        this.em = em;
    }

    public static Length create(Type type, float value) {
        return new Length(type, value, false);
    }

    public static Length of(Unit unit, float value) {
        // Relies on both enums keeping the same constant names; a name missing from Type makes
        // valueOf throw IllegalArgumentException.
        return create(Type.valueOf(unit.name()), value);
    }

    /** A fixed length; a negative value means auto. */
    public static Length of(float value) {
        // of(-1) gives auto, while of(0) gives a fixed zero.
        return value < 0 ? AUTO : create(Type.Fixed, value);
    }

    /** True when the two values are nearly equal. */
    public static boolean nearlyEqual(float a, float b) {
        return nearlyZero(a - b);
    }

    public static boolean nearlyZero(float v) {
        // The tolerance is 0.001 render units, so 1.0004 and 1.0 count as equal.
        return Math.abs(v) < 0.001f;
    }

    public static Length auto() {
        return AUTO;
    }

    /**
     * Parses a CSS length ("12px", "1.5em", "10pt", "50%", "2*", "auto"); null or empty gives
     * Undefined, text that is no length gives an invalid (NaN) fixed length.
     */
    public static Length parse(String s) {
        if (s == null) return UNDEFINED;
        s = s.trim().toLowerCase();
        if (s.isEmpty()) return UNDEFINED;
        if (s.equals("auto")) return AUTO;
        int end = s.length();
        while (end > 0 && !Character.isDigit(s.charAt(end - 1)) && s.charAt(end - 1) != '.') end--;
        String unit = s.substring(end).trim();
        float v;
        try {
            // With no digits, a lone "*" means weight 1; any other unit-only text gives NaN.
            v = end == 0 ? (unit.equals("*") ? 1 : Float.NaN) : Float.parseFloat(s.substring(0, end));
        } catch (NumberFormatException e) {
            v = Float.NaN;
        }
        switch (unit) {
            case "%": return create(Type.Percent, v);
            case "*": return create(Type.Relative, v);
            case "em": return new Length(Type.Fixed, v, true);
            // An ex is taken as half an em.
            case "ex": return new Length(Type.Fixed, v / 2, true);
            // Absolute units use 96 px per inch: "10pt" gives 13.33, "1in" 96, "2.54cm" 96.
            case "pt": return create(Type.Fixed, v * 4 / 3);
            case "pc": return create(Type.Fixed, v * 16);
            case "in": return create(Type.Fixed, v * 96);
            case "cm": return create(Type.Fixed, v * 96 / 2.54f);
            case "mm": return create(Type.Fixed, v * 96 / 25.4f);
            case "":
            case "px": return create(Type.Fixed, v);
            // An unknown unit gives a NaN fixed length, which isInvalid reports.
            default: return create(Type.Fixed, Float.NaN);
        }
    }

    public Type getType() {
        return type;
    }

    public float getValue() {
        return value;
    }

    public float getPercent() {
        return value;
    }

    public float getProportion() {
        return getValue();
    }

    public boolean isPercent() {
        return type == Type.Percent;
    }

    public boolean isAuto() {
        return type == Type.Auto;
    }

    public boolean isFixed() {
        return type == Type.Fixed;
    }

    public boolean isRelative() {
        return type == Type.Relative;
    }

    public boolean isFlexible() {
        return isRelative();
    }

    public boolean isProportional() {
        return isRelative();
    }

    public boolean isUndefined() {
        return type == Type.Undefined;
    }

    public boolean isDefined() {
        return !isUndefined();
    }

    public boolean isInvalid() {
        // Auto and Undefined hold 0, so they never count as invalid.
        return Float.isNaN(value) || value < 0;
    }

    public boolean isPositive() {
        return value > 0;
    }

    public boolean isZero() {
        return value == 0;
    }

    /**
     * Percent: that share of base; Fixed: the value (em values times emSize); Relative: the
     * weight; Auto and Undefined: 0.
     */
    public float resolve(float base, float emSize) {
        switch (type) {
            // "50%" against a base of 400 gives 200.
            case Percent: return base * value / 100;
            case Fixed: return em ? value * emSize : value;
            case Relative: return value;
            default: return 0;
        }
    }

    /** Resolves against the container width and the element's font size; auto gives 0. */
    public int toPixels(float containerWidth, ElementNode element) {
        // Nodes that are not an Element resolve em values against Element.DEFAULT_FONT_SIZE.
        float emSize = element instanceof Element ? ((Element) element).getFontSize() : Element.DEFAULT_FONT_SIZE;
        // Relative weights resolve to 0 here, and NaN becomes 0; 13.33 rounds to 13.
        float v = isRelative() ? 0 : resolve(containerWidth, emSize);
        return Float.isNaN(v) ? 0 : Math.round(v);
    }

    @Override
    public String toString() {
        return type + " " + value + (em ? "em" : "");
    }
}
