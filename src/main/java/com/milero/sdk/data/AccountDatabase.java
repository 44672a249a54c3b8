/*
 * SQLite store of accounts in one table keyed by account name; SQLiteOpenHelper creates it on
 * first use. Writers call execSQL directly with bound arguments. Readers go through query, which
 * copies every row into a map of column name to string and closes the cursor before returning.
 */
package com.milero.sdk.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saved accounts, one row per account name. Lists come newest first, so index 0 is the default
 * account used for auto-login.
 */
public class AccountDatabase extends SQLiteOpenHelper {
    /**
     * rowid breaks ties between rows saved in the same second. INSERT OR REPLACE deletes the old
     * row and inserts a new one, which normally gets a higher rowid, so a re-saved account sorts
     * as the newer.
     */
    private static final String NEWEST_FIRST = " ORDER BY time DESC, rowid DESC";

    public AccountDatabase(Context context) {
        super(context, "ppa_accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accounts (account TEXT PRIMARY KEY, password TEXT, token TEXT,"
                + " login_type TEXT, uid TEXT, fast_sign INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<String> getAccounts() {
        List<String> accounts = new ArrayList<>();
        for (Map<String, String> row : query("SELECT account FROM accounts" + NEWEST_FIRST)) {
            accounts.add(row.get("account"));
        }
        return accounts;
    }

    /** Empty string when the account is unknown. */
    public String getPassword(String account) {
        List<Map<String, String>> rows = query("SELECT password FROM accounts WHERE account = ?", account);
        // A NULL password column comes back as null rather than "".
        return rows.isEmpty() ? "" : rows.get(0).get("password");
    }

    /** Replaces any row with the same account; a re-login moves it to the front through time. */
    public void saveAccount(String account, String password, String token, String loginType, String uid, int fastSign, int time) {
        // Values are bound in column order (account, password, token, login_type, uid, fast_sign,
        // time), so the argument order must follow the CREATE TABLE order.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO accounts VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{account, password, token, loginType, uid, fastSign, time});
    }

    public void clearPassword(String account) {
        // Writes '' rather than NULL, so getPassword then returns "" for the account.
        getWritableDatabase().execSQL("UPDATE accounts SET password = '' WHERE account = ?", new Object[]{account});
    }

    public void clearPassword(String account, String loginType) {
        // Only the row whose login type also matches is changed; a row with another login type
        // keeps its password.
        getWritableDatabase().execSQL("UPDATE accounts SET password = '' WHERE account = ? AND login_type = ?",
                new Object[]{account, loginType});
    }

    /** Each map holds "account" and "time" (seconds). */
    public List<Map<String, String>> getAccountsWithTime() {
        return query("SELECT account, time FROM accounts" + NEWEST_FIRST);
    }

    /** Newest quick-registered account ("account", "password"), or an empty map. */
    public Map<String, String> getQuickLoginAccount() {
        // Only rows saved with fastSign 1 qualify.
        List<Map<String, String>> rows = query("SELECT account, password FROM accounts WHERE fast_sign = 1"
                + NEWEST_FIRST + " LIMIT 1");
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    /** Renames the row of uid and stores its new token; a row already named account is replaced. */
    public void resetAccountByUid(String account, String uid, String token) {
        // Every row with that uid is renamed; if another row already holds the new name, that row
        // is deleted first.
        getWritableDatabase().execSQL("UPDATE OR REPLACE accounts SET account = ?, token = ? WHERE uid = ?",
                new Object[]{account, token, uid});
    }

    private List<Map<String, String>> query(String sql, String... args) {
        List<Map<String, String>> rows = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read with getString, so integers come back as decimal text;
                    // for example, a time of 42 comes back as "42" and a fast_sign of 1 as "1".
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
