/*
 * Wraps a plist integer; the value may be null, and toString then prints "null".
 */
package com.cynovik.plist.util;

public class PListInteger extends PListObject {

    private final Integer mValue;

    public PListInteger(Integer value) {
        mValue = value;
    }

    public Integer getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
