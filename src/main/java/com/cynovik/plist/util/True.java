/*
 * The value node for a property list's true element, printed as "True".
 */
package com.cynovik.plist.util;

/**
 * &lt;true/&gt;
 */
public class True extends PListObject {

    @Override
    public String toString() {
        return "True";
    }
}
