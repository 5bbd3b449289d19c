/*
 * The value node for a property list's false element, printed as "False".
 */
package com.cynovik.plist.util;

/**
 * &lt;false/&gt;
 */
public class False extends PListObject {

    @Override
    public String toString() {
        return "False";
    }
}
