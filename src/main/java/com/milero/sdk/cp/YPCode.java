/*
 * Result codes passed to the listener callbacks: 0 for success, 1 for failure.
 */
package com.milero.sdk.cp;

public class YPCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
}
