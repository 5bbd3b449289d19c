/*
 * Wraps a plist real as a Float, so digits beyond float precision are lost; toString prints
 * Float's text, e.g. "1.5".
 */
package com.cynovik.plist.util;

public class PListReal extends PListObject {

    private final Float mValue;

    public PListReal(Float value) {
        mValue = value;
    }

    public Float getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
