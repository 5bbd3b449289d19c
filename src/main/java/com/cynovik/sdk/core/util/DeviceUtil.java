/*
 * Process-wide singleton giving a per-installation identifier and the device model. The identifier
 * is a random UUID written to an app-private file on first request and read back afterwards, so it
 * survives restarts until reset deletes the file; the model is URL-encoded once at construction.
 */
package com.cynovik.sdk.core.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class DeviceUtil {

    private static DeviceUtil sInstance = new DeviceUtil();

    public static DeviceUtil getInstance() {
        return sInstance;
    }

    private static final String INSTALLATION = "INSTALLATION";

    private DeviceUtil() {
        try {
            // URL-encoding makes the model safe to place in a query string, e.g. spaces become
            // plus signs.
            mDeviceType = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            mDeviceType = "UNKNOWN";
        }
    }

    private String mId;

    /**
     * Cached after the first call; any file error is rethrown unchecked, so a failure never
     * returns null.
     */
    public String id(Context context) {
        if (mId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                mId = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return mId;
    }

    /**
     * Overrides the cached value only; the installation file is left untouched and a later reset
     * clears this value.
     */
    public void setId(String id) {
        mId = id;
    }

    private String mDeviceType;

    public String type() {
        return mDeviceType;

    }

    public void reset(Context context) {
        try {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            installation.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mId = null;
    }

    private String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

}
