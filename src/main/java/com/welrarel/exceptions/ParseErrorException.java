/*
 * Checked exception with an optional error code; the no-argument constructor leaves it at 0.
 */
package com.welrarel.exceptions;

public class ParseErrorException extends Exception {
    private int errorCode;

    public ParseErrorException() {
    }

    public ParseErrorException(int errorCode) {
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }
}
