/*
 * Holds an attribute test with an optional namespace, operator and value. It turns the test into
 * an AttributeMatcher, prints it in bracket form and compares instances field by field.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class AttributeSelector extends Selector {
    String namespace;
    String attribute;
    String operator;
    
    Expression value;

    AttributeSelector(String ns, String condition, String attribute, String operator, Expression value) {
        this.namespace = ns;
        // Null attribute or operator are replaced with placeholder strings, so write and equals
        // can call methods on them without a null check.
        this.attribute = attribute != null? attribute: "WRONGATTRUBUTENAME";
        this.operator = operator != null? operator: "WRONGOPERATIONNAME";
        this.value = value;
    }

    @Override
    public SelectorMatcher toMatcher() {
        return new AttributeMatcher(this, null, attribute, operator, value);
    }

    @Override
    public int specificity() {
        // Fixed value, independent of namespace, operator or value.
        return 256;
    }

    @Override
    public void write(PrintWriter out) {
        out.print('[');
        // Without a value only the name is printed, e.g. [lang] or [ns|lang]; the operator appears
        // only together with a value.
        if (value == null) {
            if(namespace!=null){
                out.print(namespace);
                out.print("|");
            }
            out.print(attribute);
        } else {
            if(namespace!=null){
                out.print(namespace);
                out.print("|");
            }
            out.print(attribute);
            out.print(operator);
            value.write(out);
        }
        out.print(']');
    }

    @Override
    public boolean equals(Object obj)
    {if(getClass() != obj.getClass()) return false;
        AttributeSelector aselector = (AttributeSelector)obj;
        if(namespace != null)
        {
            if(aselector.namespace == null || !aselector.namespace.equals(namespace))
                return false;
        } else
        if(aselector.namespace != null)
            return false;
        if(value != null)
        {
            if(aselector.value == null || !aselector.value.equals(value))
                return false;
        } else
        if(aselector.value != null)
            return false;
        if(!aselector.attribute.equals(attribute) || !aselector.operator.equals(operator))
            return false;
        return true;
    }
}
