/*
 * Checked exception holding a private error code fixed at 6.
 */
package com.welrarel.exceptions;

public class NoAccountInformationException extends Exception {
    private int errorCode = 6;

}
