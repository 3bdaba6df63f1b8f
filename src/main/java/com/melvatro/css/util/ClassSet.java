package com.melvatro.css.util;

import java.util.HashSet;
import java.util.Map;

/**
 * The class tokens of one element and its attributes (names as the selectors use them: lower case).
 */
public class ClassSet {
    private HashSet<String> classes = new HashSet<String>();
    private Map<String, String> attributes;

    public ClassSet(String classAttribute, Map<String, String> attributes) {
        // A null class attribute leaves the set empty.
        if (classAttribute != null)
            for (String token : classAttribute.trim().split("\\s+"))
                if (!token.isEmpty())
                    classes.add(token);
        this.attributes = attributes;
    }

    public boolean contains(String className) {
        return classes.contains(className);
    }

    public String getAttribute(String name) {
        return attributes == null? null: attributes.get(name);
    }
}
