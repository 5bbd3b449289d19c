/*
 * An ordered list of property-list nodes that keeps the order items were added in, with index
 * access and iteration over the same backing list.
 */
package com.cynovik.plist.util;

import java.util.ArrayList;
import java.util.Iterator;

public class PListArray extends PListObject implements Iterable<PListObject> {

    private final ArrayList<PListObject> mItems = new ArrayList<PListObject>();

    public void add(PListObject item) {
        mItems.add(item);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to size() - 1.
     */
    public PListObject get(int index) {
        return mItems.get(index);
    }

    public int size() {
        return mItems.size();
    }

    @Override
    public Iterator<PListObject> iterator() {
        return mItems.iterator();
    }
}
