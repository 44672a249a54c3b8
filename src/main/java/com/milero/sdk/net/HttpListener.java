/*
 * Callback pair for one API call: the response text, or a code and message.
 */
package com.milero.sdk.net;

/**
 * Result of one API call, delivered on the main looper. what is 0 on success; tag is the caller's tag.
 */
public interface HttpListener {
    void onSucceed(int what, String tag, String response);

    void onFailed(int code, String msg);
}
