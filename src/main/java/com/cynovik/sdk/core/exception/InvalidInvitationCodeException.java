/*
 * Checked exception that carries the rejected invitation code, so a caller can read it back
 * through getInvitationCode.
 */
package com.cynovik.sdk.core.exception;

public class InvalidInvitationCodeException extends Exception {
    public InvalidInvitationCodeException(String invitationCode) {
        mInvitationCode = invitationCode;
    }

    public String getInvitationCode() {
        return mInvitationCode;
    }

    private final String mInvitationCode;

    private static final long serialVersionUID = 5807253558291769207L;
}
