/*
 * An IOException subclass that stores a numeric response code, which callers read back through
 * code().
 */
package com.cynovik.sdk.core.exception;

import java.io.IOException;

public class InvalidResponseCodeException extends IOException {
    public InvalidResponseCodeException(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    private final int code;

    private static final long serialVersionUID = -4909831641085008618L;
}
