package com.melvatro;

/**
 * An element name a renderer handles itself, with the value of its attribute.
 */
public class CustomTag {
    public final String name;
    public final String value;

    public CustomTag(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
