/*
 * Checked exception that hands back both the result dictionary and the status string as public
 * final fields.
 */
package com.cynovik.sdk.core.exception;

import com.cynovik.plist.util.PListDict;

public final class JoinGameException extends Exception {
    public final String statusCode;
    public final PListDict result;

    public JoinGameException(PListDict result, String statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }

}
