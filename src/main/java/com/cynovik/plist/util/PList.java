/*
 * Wraps the root node of a parsed property list, stored as given with no check, null included.
 */
package com.cynovik.plist.util;

/**
 * A parsed property list: the one element inside &lt;plist&gt;.
 */
public class PList {

    private final PListObject mRoot;

    public PList(PListObject root) {
        mRoot = root;
    }

    public PListObject getRootElement() {
        return mRoot;
    }
}
