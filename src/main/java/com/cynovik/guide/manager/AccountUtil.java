/*
 * Resolves one account identifier per process and caches it in a static field. If the app holds
 * GET_ACCOUNTS and at least one "com.google" account exists, the identifier is a 16-character
 * uppercase hex slice of the MD5 of the first account's name. Otherwise it falls back to
 * GuideApp.sDeviceId.
 */
package com.cynovik.guide.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.cynovik.guide.GuideApp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AccountUtil {
    /**
     * Cache shared by every caller. A null or empty value counts as unresolved, so an empty
     * fallback makes the next call run the lookup again.
     */
    private static String mAccountId = null;

    private static boolean checkPermission(Context context, String permission) {
        // Zero is PackageManager.PERMISSION_GRANTED. Any other result counts as denied.
        return context.checkCallingOrSelfPermission(permission) == 0;
    }

    public static String getAccountId(Context context) {
        if (null == mAccountId || mAccountId.length() == 0) {
            AccountManager accountManager;
            Account[] accounts;

            if (checkPermission(context, "android.permission.GET_ACCOUNTS")) {
                try {
                    accountManager = AccountManager.get(context);
                    accounts = accountManager.getAccountsByType("com.google");

                    if (accounts.length != 0) {
                        // Only the first returned account is hashed, so with several Google
                        // accounts the identifier follows the order AccountManager reports them
                        // in.
                        mAccountId = getMD5Str(accounts[0].name);
                    } else {
                        mAccountId = GuideApp.sDeviceId;
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    // A hashing failure returns null and leaves the cache unset, so the next call
                    // tries again.
                    return null;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                mAccountId = GuideApp.sDeviceId;
            }
        }
        return mAccountId;
    }

    private static String getMD5Str(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest;

        messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(str.getBytes("UTF-8"));

        byte[] byteArray = messageDigest.digest();

        StringBuilder md5StrBuff = new StringBuilder();

        for (byte aByteArray : byteArray) {
            // Each byte is masked to 0..255 and left-padded so it adds exactly two hex digits. For
            // example, 0x0A becomes "0a", not "a".
            if (Integer.toHexString(0xFF & aByteArray).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & aByteArray));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & aByteArray));
            }
        }

        // Keeps hex characters 8 to 23 of the 32-character digest, which are the middle 8 bytes,
        // as 16 uppercase characters.
        return md5StrBuff.substring(8, 24).toUpperCase();
    }
}
