/*
 * Parses property list XML from files or streams and reads typed values from parsed dictionaries
 * with fallbacks. One lazily created SAX parser is shared by every parse, with calls serialized on
 * a lock and a fresh handler collecting each result, and the getters convert integer, real, string
 * and boolean nodes, falling back to the caller's default when a key is absent or of another type.
 */
package com.cynovik.sdk.core.util;

import android.util.Log;

import com.cynovik.plist.PListXMLHandler;
import com.cynovik.plist.util.False;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListInteger;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class PListUtils {

    private static final String TAG = "PListUtils";
    //xml解析
    private static SAXParser sParser;

    /**
     * Creates the shared parser only on first use; a configuration error is logged and leaves it
     * unset.
     */
    private static void initParser() {
        if (sParser == null) {
            try {
                sParser = SAXParserFactory.newInstance()
                        .newSAXParser();
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "ParserConfigurationException");
                e.printStackTrace();
            } catch (SAXException e) {
                Log.e(TAG, "SAXException");
                e.printStackTrace();
            }
        }
    }

    public static PList getPListFromInputStream(InputStream in)
            throws IllegalStateException, IOException, SAXException {
        if (in == null) {
            return null;
        }
        initParser();
        PListXMLHandler xmlHandler = new PListXMLHandler();
        // SAXParser instances are not thread-safe, so both parse methods lock on the same TAG
        // constant.
        synchronized (TAG) {
            sParser.parse(in, xmlHandler);
        }
        return xmlHandler.getPList();
    }

    /**
     * Reads the whole stream as text, keeping all whitespace.
     */
    public static String getStringFromInputStream(InputStream is) {
        if (is == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // The \A delimiter matches only at input start, so the scanner returns the whole stream as
        // one token; an empty stream gives an empty string.
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        while (scanner.hasNext()) {
            builder.append(scanner.next());
        }
        return builder.toString();
    }

    /**
     * Returns null for a null or missing file; parse errors propagate.
     */
    public static PList getPListFromFile(File file) throws IOException, SAXException {
        if (file != null && file.exists()) {
            initParser();
            PListXMLHandler xmlHandler = new PListXMLHandler();
            synchronized (TAG) {
                sParser.parse(file, xmlHandler);
            }
            return xmlHandler.getPList();
        }
        return null;
    }

    /**
     * The default applies when getConfiguration finds no string for the key.
     */
    public static String getConfigurationWithDefault(PListDict dict, String key, String defaultValue) {
        PListString value = dict.getConfiguration(key);
        return value == null ? defaultValue : value.getValue();
    }

    public static String getStringOrNull(PListDict dict, String key) {
        PListString value = dict.getConfiguration(key);
        return value != null ? value.getValue() : null;
    }

    /**
     * Accepts an integer node or a numeric string, e.g. "12" gives 12 while "12a" is logged and
     * gives the default; other node types give the default.
     */
    public static int getIntWithDefault(PListDict dict, String key, int defaultValue) {
        PListObject obj = dict.getConfigurationObject(key);
        if (obj instanceof PListInteger) {
            return ((PListInteger) obj).getValue();
        } else if (obj instanceof PListString) {
            try {
                return Integer.parseInt(((PListString) obj).getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Same rules for reals: a real node or a parsable string such as "2.5", else the default.
     */
    public static double getDoubleWithDefault(PListDict dict, String key, double defaultValue) {
        PListObject obj = dict.getConfigurationObject(key);
        if (obj instanceof PListReal) {
            return ((PListReal) obj).getValue().floatValue();
        } else if (obj instanceof PListString) {
            try {
                return Double.parseDouble(((PListString) obj).getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Only true and false nodes count; a string "true" or an absent key returns the default.
     */
    public static boolean getBooleanWithDefault(PListDict dict, String key, boolean defaultValue) {
        if (dict.containsKey(key)) {
            PListObject obj = dict.getConfigurationObject(key);
            if (obj instanceof True) {
                return true;
            } else if (obj instanceof False) {
                return false;
            }
        }
        return defaultValue;
    }
}
