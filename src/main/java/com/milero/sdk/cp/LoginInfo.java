/*
 * Immutable pair of user id and token that is handed to the game's onLogin.
 */
package com.milero.sdk.cp;

/**
 * What the game gets on login: the user id and the session token to verify on its own server.
 */
public class LoginInfo {
    private final String uid;
    private final String token;

    public LoginInfo(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
