/*
 * Feeds account-name strings to a drop-down list, one plain TextView row per name. setAccounts
 * swaps in a new list and notifies the list view, which then calls getCount and getView again;
 * rows are reused through convertView.
 */
package com.milero.sdk.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of saved account names for the login account drop-down.
 */
public class AccountListAdapter extends BaseAdapter {
    public Context context;
    public List<String> accounts = new ArrayList<>();

    public AccountListAdapter(Context context) {
        this.context = context;
    }

    public void setAccounts(List<String> accounts) {
        // The caller's list is kept as the same object, not copied, so it must not be null:
        // getCount calls size on it.
        this.accounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is only ever a row this adapter made, so the cast holds.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            // 10 dp turned into pixels: at density 2.0 the padding is 20 px on each side.
            int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
        }
        row.setText(accounts.get(position));
        return row;
    }
}
