/*
 * Wraps a plist string; the no-argument constructor gives an empty string, and toString returns
 * the value itself.
 */
package com.cynovik.plist.util;

public class PListString extends PListObject {

    private final String mValue;

    public PListString() {
        this("");
    }

    public PListString(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
