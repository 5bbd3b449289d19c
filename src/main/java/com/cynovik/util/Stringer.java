/*
 * A serializable wrapper around one StringBuilder that callers fill in place, plus a helper that
 * reads a whole stream as UTF-8 text.
 */
package com.cynovik.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;

public class Stringer implements Serializable {
    private StringBuilder mBuilder;
    public Stringer() {
        mBuilder = new StringBuilder();
    }
    public Stringer(String s) {
        mBuilder = new StringBuilder(s);
    }

    /**
     * Clears and returns the same builder, so text built earlier through it is lost.
     */
    public StringBuilder newBuilder() {
        mBuilder.setLength(0);
        return mBuilder;
    }

    public StringBuilder getBuilder() {
        return mBuilder;
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }

    /**
     * Reads 1024 characters at a time; a null stream gives an empty Stringer.
     */
    public static Stringer convert(InputStream in) throws IOException {
        Stringer s = new Stringer();
        StringBuilder builder = s.getBuilder();
        if (in != null) {
            char[] buf = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int count;

                while ((count = reader.read(buf)) != -1) {
                    builder.append(buf, 0, count);
                }
            } finally {
                // The stream is closed even when reading throws.
                in.close();
            }
        }
        return s;
    }
}
