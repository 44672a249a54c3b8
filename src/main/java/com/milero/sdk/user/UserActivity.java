/*
 * Activity that builds all five account pages at once, stacks them hidden in one FrameLayout and
 * switches between them with showView. Each page is keyed in pages by its own getPageType. The
 * first page comes from the "page" extra that createIntent writes.
 */
package com.milero.sdk.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.user.view.FindPasswordView;
import com.milero.sdk.user.view.LoginView;
import com.milero.sdk.user.view.RealnameView;
import com.milero.sdk.user.view.RegisterPhoneView;
import com.milero.sdk.user.view.RegisterQuickView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Hosts the login, register, reset and real-name pages; one page is visible at a time.
 */
public class UserActivity extends Activity {
    public Map<UserPageType, UserBaseView> pages = new EnumMap<>(UserPageType.class);
    public UserBaseView currentView;

    public static Intent createIntent(Context context, UserPageType page) {
        Intent intent = new Intent(context, UserActivity.class);
        // Sent as the enum name; onCreate turns it back with valueOf, which throws for a name that
        // is not a UserPageType.
        intent.putExtra("page", page.name());
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        UserBaseView[] views = {new LoginView(this), new RegisterQuickView(this),
                new RegisterPhoneView(this), new FindPasswordView(this), new RealnameView(this)};
        for (UserBaseView view : views) {
            view.setVisibility(View.GONE);
            root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // If two pages report the same type, the later one replaces the earlier in the map,
            // while the earlier stays hidden in the layout.
            pages.put(view.getPageType(), view);
        }
        setContentView(root);
        for (UserBaseView view : views) {
            // onReady runs only after every page is in the map and the layout is set, so one page
            // can already reach the others.
            view.onReady();
        }
        String page = getIntent().getStringExtra("page");
        // With no extra, the login page is shown.
        showView(page == null ? UserPageType.LoginView : UserPageType.valueOf(page), null);
    }

    /**
     * Hides the current page and shows the page of the given type with data.
     */
    public void showView(UserPageType type, Object data) {
        // On the first call no page is showing yet, so there is nothing to hide.
        if (currentView != null) {
            currentView.onHide();
            currentView.setVisibility(View.GONE);
        }
        // Every type must have a page; otherwise currentView becomes null and the next line
        // throws.
        currentView = pages.get(type);
        // setData runs before onShow, so onShow already sees the data.
        currentView.setData(data);
        currentView.setVisibility(View.VISIBLE);
        currentView.onShow();
    }

    public void close() {
        finish();
    }
}
