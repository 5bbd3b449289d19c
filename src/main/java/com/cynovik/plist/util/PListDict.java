/*
 * Holds a dict's entries in insertion order and offers typed getters that cast the stored node,
 * with getConfiguration also turning scalars into text. A repeated key replaces its value but
 * keeps its first position.
 */
package com.cynovik.plist.util;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A &lt;dict&gt;; keys keep the order they have in the plist. Every getter gives null for a
 * missing key.
 */
public class PListDict extends PListObject {

    private final LinkedHashMap<String, PListObject> mItems = new LinkedHashMap<String, PListObject>();

    public void put(String key, PListObject value) {
        mItems.put(key, value);
    }

    public int size() {
        return mItems.size();
    }

    public boolean containsKey(String key) {
        return mItems.containsKey(key);
    }

    public Collection<PListObject> values() {
        return mItems.values();
    }

    public PListObject getConfigurationObject(String key) {
        return mItems.get(key);
    }

    /**
     * The value as text: a string as it is, another scalar (integer, real, true, false) by its
     * text, e.g. "12" or "True".
     */
    public PListString getConfiguration(String key) {
        PListObject value = mItems.get(key);
        if (value instanceof PListInteger || value instanceof PListReal
                || value instanceof True || value instanceof False) {
            return new PListString(value.toString());
        }
        // Anything else is cast: a missing key gives null, a string passes through, and an array
        // or dict throws ClassCastException.
        return (PListString) value;
    }

    public PListString getConfigurationWithDefault(String key, PListString defaultValue) {
        // The default is used only for a missing key or one stored as null; a present array or
        // dict still throws.
        PListString value = getConfiguration(key);
        return value == null ? defaultValue : value;
    }

    /**
     * These cast with no scalar conversion: a node of another kind throws ClassCastException, and
     * a missing key gives null.
     */
    public PListArray getConfigurationArray(String key) {
        return (PListArray) mItems.get(key);
    }

    public PListInteger getConfigurationInteger(String key) {
        return (PListInteger) mItems.get(key);
    }
}
