/*
 * Account-and-password sign-in page. onShow pre-fills both fields from the first stored account.
 * The pull-down icon opens a popup listing every stored account, and picking one fills the fields
 * with it. onClick validates the fields and hands them to LoginHandler; only a successful login
 * enters the game and closes the hosting UserActivity. The register and find-password buttons
 * switch the host to other pages through showView.
 */
package com.milero.sdk.user.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.helper.LoginHandler;
import com.milero.sdk.ui.GameEntry;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.login.AccountListAdapter;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.Utils;
import com.milero.sdk.util.ViewUtil;

import java.util.List;

public class LoginView extends UserBaseView implements View.OnClickListener {

    public EditText accountEdit;
    public EditText passwordEdit;

    public Button registerButton;
    public Button findPasswordButton;
    public Button enterButton;
    public ImageView pulldownIcon; //下拉图标

    /**
     * Recreated each time showAccountPopup runs.
     */
    public AccountListAdapter accountAdapter;

    public LoginView(Context context) {
        super(context);
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public UserPageType getPageType() {
        return UserPageType.LoginView;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        // Each time data is set, the page height is fixed at 320 dp, converted to pixels for this
        // view.
        setViewHeight(ViewUtil.dpToPx(320,this));
    }

    @Override
    public void initView(Context context, AttributeSet attrs) {
        setContentLayout("ppa_user_login_view");
        setTitle("用户登录");

        accountEdit = (EditText) findViewByName("et_account");
        passwordEdit = (EditText) findViewByName("et_password");
        enterButton = (Button) findViewByName("btn_enter");
        registerButton = (Button) findViewByName("btn_register");
        findPasswordButton = (Button) findViewByName("btn_find_account_pas");
        pulldownIcon = (ImageView) findViewByName("iv_pulldown_icon");
        // Text class plus the password variation masks the typed characters.
        passwordEdit.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );

        enterButton.setOnClickListener(this);
        findPasswordButton.setOnClickListener(this);
        pulldownIcon.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onShow() {
        // Only the first stored account is used. With none stored, both fields keep whatever they
        // already held.
        List<String> accounts =  AccountManager.get().getAccounts();
        if (accounts.size() > 0) {
            String userName = accounts.get( 0 );
            String password = AccountManager.get().getPassword( userName );
            accountEdit.setText( userName );
            passwordEdit.setText( password );
        }
    }

    @Override
    public void onClick(View v) {
        if (isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == getViewId("btn_enter")) {
            final String account = accountEdit.getText().toString();
            final String password = passwordEdit.getText().toString();
            // The account is checked before the password and && stops at the first failure, so
            // LoginHandler is called only when both pass.
            if (Utils.checkAccount( hostContext, account ) && Utils.checkPassword( hostContext, password )) {
                LoginHandler.getInstance().login((Activity)hostContext, account, password, new LoginHandler.LoginCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // A failed login leaves the page open. On success GameEntry.enter gets the
                        // game activity held by SdkCore, and then the login activity closes.
                        if (success) {
                            GameEntry.enter(SdkCore.get().getGameActivity());
                            UserActivity act = (UserActivity) hostContext;
                            act.close();
                        }
                    }
                });
            }

        } else if (id == getViewId("tv_quick_register")) {
            UserActivity act = (UserActivity)hostContext;
            act.showView(UserPageType.RegisterQuickView, null);

        } else if (id == getViewId("btn_register")) {
            UserActivity act = (UserActivity)hostContext;
            act.showView(UserPageType.RegisterPhoneView, null);
        } else if (id == getViewId("btn_find_account_pas")) {
            UserActivity act = (UserActivity)hostContext;
            act.showView(UserPageType.FindPasswordView, null);

        } else if (id == getViewId("iv_pulldown_icon")) {
            showAccountPopup(accountEdit);

        }
    }

    /**
     * Builds a new popup anchored under v and as wide as v. With up to five accounts it wraps its
     * content. With more than five, its height is the space from the bottom of the account field
     * to the bottom of this view; for example, a 600 px view with the field ending at 200 px gives
     * a 400 px popup, and the list scrolls inside it instead of growing past the view.
     */
    public final void showAccountPopup(View v){
        LayoutInflater inflater = LayoutInflater.from(hostContext);
        View view = inflater.inflate(ResourceUtil.getLayoutId(hostContext, "ppa_login_more_account_popouwindow"), null);
        final PopupWindow popupWindow = new PopupWindow(view);
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        final List<String> accounts =  AccountManager.get().getAccounts();

        if(accounts.size() > 5){
            height = getHeight() -  accountEdit.getBottom();
        }
        popupWindow.setWidth(v.getWidth());
        popupWindow.setHeight(height);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(hostContext, "ppa_dialog_bg")));
        popupWindow.setFocusable(true);
        // The popup is shown before the list gets its adapter. With no stored accounts it is
        // dismissed straight afterwards, so nothing stays open.
        popupWindow.showAsDropDown(v);

        ListView listView = view.findViewById(ResourceUtil.getId(hostContext, "lv_account_list"));
        accountAdapter = new AccountListAdapter(hostContext);
        listView.setAdapter(accountAdapter);

        accountAdapter.setAccounts(accounts);
        if(accounts.size() <= 0){
            popupWindow.dismiss();
        }

        // Positions index into the accounts list fetched when the popup opened, which is the same
        // list handed to the adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupWindow.dismiss();
                String userName = accounts.get( position );
                String password = AccountManager.get().getPassword( userName );
                accountEdit.setText( userName );
                passwordEdit.setText( password );
            }
        });
    }

    /**
     * Gives view wrap-content layout params centred horizontally below the view with id "layout2",
     * with 7 dp above and 13 dp below, both converted using the target view's density.
     */
    private void setInCenter(View view ){

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW,ResourceUtil.getId(getContext(), "layout2"));
        params.bottomMargin = ViewUtil.dpToPx( 13, view);
        params.topMargin = ViewUtil.dpToPx( 7, view);
        view.setLayoutParams(params);

    }
}
