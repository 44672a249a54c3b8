/*
 * Process-wide store for the current session: the signed-in user, a logout flag, a temporary
 * account name and the saved token. It is a lazily created singleton. Account persistence goes to
 * an AccountDatabase supplied through setDbAccount, which has to happen before the database-backed
 * methods run, since every one except getAccounts calls it without a null check.
 */
package com.milero.sdk.manager;

import android.app.Activity;

import com.milero.sdk.bean.UserInfo;
import com.milero.sdk.data.AccountDatabase;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.util.SharePrefUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountManager {
    public boolean isLogout = false;
    public static AccountManager instance;
    public AccountDatabase mDBAccount;
    public UserInfo user;
    public String tempAccount;

    /**
     * Synchronized so concurrent first calls create only one instance; the fields themselves are
     * read and written without locking.
     */
    public static synchronized AccountManager get() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public void setDbAccount(AccountDatabase accountDatabase) {
        this.mDBAccount = accountDatabase;
    }


    public void clearPassword(String account) {
        mDBAccount.clearPassword(account);
    }

    public void clearPassword(String account, String loginType) {
        mDBAccount.clearPassword(account, loginType);
    }

    public void exit() {
    }

    public String getAccountName() {
        // Requires a signed-in user; when getUser returns null this call throws
        // NullPointerException.
        return get().getUser().getUser_name();
    }

    public List<String> getAccounts() {
        // Falls back to a new empty list when no database has been set yet.
        return mDBAccount == null ? new ArrayList<String>() : mDBAccount.getAccounts();
    }

    public List<Map<String, String>> getAccountsWithTime() {
        return mDBAccount.getAccountsWithTime();
    }

    public String getPassword(String account) {
        return mDBAccount.getPassword(account);
    }

    public Map<String, String> getQuickLoginAccount() {
        return mDBAccount.getQuickLoginAccount();
    }

    public String getTempAccount() {
        return this.tempAccount;
    }

    public String getTokenFromSharePreference() {
        return SharePrefUtil.getString("key_token", "");
    }

    public String getUid() {
        // Returns an empty string rather than null when nobody is signed in.
        return this.user != null ? this.user.getUser_id() : "";
    }

    public UserInfo getUser() {
        return this.user;
    }

    public boolean isLogout() {
        return isLogout;
    }

    public void logout() {
        // A null user is what LoginSuccessPopup's isNotLoggedIn checks; the flag stays true until
        // saveToken resets it.
        this.user = null;
        this.isLogout = true;
    }

    public void resetAccountByUid(String account, String uid, String token) {
        mDBAccount.resetAccountByUid(account, uid, token);
    }

    public void saveAccount(String account, String password, String token, String loginType, String uid, int fastSign) {
        // Stores the save time in whole seconds, e.g. 1,700,000,123,456 ms becomes 1,700,000,123.
        int time = (int) (System.currentTimeMillis() / 1000l);
        mDBAccount.saveAccount(account, password, token, loginType, uid, fastSign, time);
    }

    public void saveToken(String token) {
        // Saving a new token marks the session as no longer logged out;
        // getTokenFromSharePreference reads it back under the same key, defaulting to an empty
        // string.
        isLogout = false;
        SharePrefUtil.putString("key_token", token);
    }

    public void setTempAccount(String tempAccount) {
        this.tempAccount = tempAccount;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public void showVerifyRealName(Activity activity) {
        activity.startActivity(UserActivity.createIntent(activity, UserPageType.RealNameView));
    }
}
