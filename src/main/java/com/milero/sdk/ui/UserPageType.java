/*
 * Keys UserActivity's pages; the names travel as the "page" intent extra.
 */
package com.milero.sdk.ui;

/**
 * The pages hosted by UserActivity.
 */
public enum UserPageType {
    LoginView, RegisterQuickView, RegisterPhoneView, FindPasswordView, RealNameView
}
