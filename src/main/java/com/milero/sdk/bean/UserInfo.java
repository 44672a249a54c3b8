/*
 * Login reply bean whose getter and setter names keep the reply's snake_case keys, so fastjson can
 * match each field to its JSON key.
 */
package com.milero.sdk.bean;

/**
 * The logged-in user as the server returns it (parsed by fastjson from the login reply's data).
 */
public class UserInfo {
    private String user_id;
    private String user_name;
    private String session_id;
    /**
     * The int flags default to 0 when the reply omits them, and the strings default to null.
     */
    private int is_idauth;
    private int is_bindphone;
    private String user_phone;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public int getIs_idauth() {
        return is_idauth;
    }

    public void setIs_idauth(int is_idauth) {
        this.is_idauth = is_idauth;
    }

    public int getIs_bindphone() {
        return is_bindphone;
    }

    public void setIs_bindphone(int is_bindphone) {
        this.is_bindphone = is_bindphone;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }
}
