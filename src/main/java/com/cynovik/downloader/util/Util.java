/*
 * Static helpers for the downloader: the path of the shared external storage, whether that storage
 * is mounted and writable, and URL decoding that falls back to its input.
 */
package com.cynovik.downloader.util;

import android.os.Environment;

import java.io.File;
import java.net.URLDecoder;

/**
 * Storage and URL helpers of the downloader.
 */
public class Util {
    /**
     * The root of the shared external storage, e.g. "/sdcard"; read while classes load, so it never
     * throws.
     */
    public static String getSdcardPath() {
        File dir = Environment.getExternalStorageDirectory();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isSdcardOK() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the external storage root can be written to and has room left.
     */
    public static boolean checkSdcard() {
        File root = new File(getSdcardPath());
        // canWrite is false for a directory that does not exist. Any free byte counts as room,
        // because no size is checked.
        return root.canWrite() && root.getUsableSpace() > 0;
    }

    /**
     * Decodes a URL-encoded string as UTF-8; a string that does not decode is returned unchanged.
     */
    public static String urlDecode(String str) {
        try {
            // "+" becomes a space and %XX sequences are read as UTF-8 bytes. A malformed sequence,
            // such as a trailing "%2", throws, and the catch returns str as given.
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }
}
