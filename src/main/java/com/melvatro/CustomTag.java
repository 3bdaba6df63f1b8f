package com.melvatro;

/**
 * An element name a renderer handles itself, with the value of its attribute.
 */
public class CustomTag {
}
