/*
 * Checked exception whose error code is always 9, readable through getErrorCode.
 */
package com.welrarel.exceptions;

public class NetworkException extends Exception {
    private int errorCode = 9;

    public final int getErrorCode() {
        return this.errorCode;
    }
}
