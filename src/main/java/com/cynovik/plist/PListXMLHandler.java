/*
 * Builds a plist object tree from SAX callbacks using two parallel stacks: the open dict and array
 * containers, and the key each will be stored under in its parent. Text is buffered between tags.
 * Each closing tag turns the buffer into a value, and add places it in the innermost open
 * container, under the pending key for a dict, or makes it the root when no container is open.
 * getPList wraps whatever root was set.
 */
package com.cynovik.plist;

import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;

import java.io.StringReader;
import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the tree of a property list (dict, array, string, integer, real, true,
 * false); read it with {@link #getPList()} after parsing. Other scalar elements (date, data) are
 * kept as strings.
 */
public class PListXMLHandler extends DefaultHandler {

    private final ArrayDeque<PListObject> mContainers = new ArrayDeque<PListObject>();
    // The key each open container is stored under in its parent ("" inside an array or at the root).
    private final ArrayDeque<String> mContainerKeys = new ArrayDeque<String>();
    /**
     * SAX may split text across several characters calls, so it is gathered here; the buffer is
     * cleared at every start and end tag, so whitespace between elements is dropped.
     */
    private final StringBuilder mText = new StringBuilder();
    /**
     * Set by a key element and used up by the next value added to a dict.
     */
    private String mKey;
    private PListObject mRoot;

    public PList getPList() {
        return new PList(mRoot);
    }

    /**
     * The plist DOCTYPE names a DTD on the web; it is never fetched.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Answering every entity with empty input keeps the parser from opening the systemId.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Uses the qualified name, or the local name when a parser leaves the qualified name
        // empty.
        String name = qName == null || qName.length() == 0 ? localName : qName;
        mText.setLength(0);
        if ("dict".equals(name) || "array".equals(name)) {
            mContainers.push("dict".equals(name) ? new PListDict() : new PListArray());
            // The container's own key is saved and cleared so the keys inside it don't overwrite
            // it; endElement restores it.
            mContainerKeys.push(mKey == null ? "" : mKey);
            mKey = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = qName == null || qName.length() == 0 ? localName : qName;
        String text = mText.toString();
        mText.setLength(0);
        try {
            // The outer plist element adds nothing; its child was already set as the root.
            if ("plist".equals(name)) {
                return;
            } else if ("key".equals(name)) {
                mKey = text;
            } else if ("dict".equals(name) || "array".equals(name)) {
                PListObject container = mContainers.pop();
                // Restoring the container's key before add places the finished container in its
                // parent under that key.
                mKey = mContainerKeys.pop();
                add(container);
            } else if ("true".equals(name)) {
                add(new True());
            } else if ("false".equals(name)) {
                add(new False());
            } else if ("integer".equals(name)) {
                // " 42 " trims to 42, while "4.2" or a value past the int range throws, and the
                // exception is rethrown below as a SAXException naming the element.
                add(new PListInteger(Integer.valueOf(text.trim())));
            } else if ("real".equals(name)) {
                add(new PListReal(Float.valueOf(text.trim())));
            } else {
                // Any other element, including string, date and data, becomes a PListString of the
                // raw, untrimmed text.
                add(new PListString(text));
            }
        } catch (NumberFormatException e) {
            throw new SAXException("bad <" + name + ">: " + text, e);
        }
    }

    private void add(PListObject value) {
        PListObject parent = mContainers.peek();
        if (parent instanceof PListDict) {
            ((PListDict) parent).put(mKey, value);
            // The key is cleared after one use, so a dict value with no key before it is stored
            // under null.
            mKey = null;
        } else if (parent instanceof PListArray) {
            ((PListArray) parent).add(value);
        } else {
            // With no open container the value becomes the root; a later top-level value replaces
            // it.
            mRoot = value;
        }
    }
}
