/*
 * Real-name verification form for the signed-in user. initView limits the name field to CJK
 * characters and, on submit, validates the name, ID number and phone. It then posts a signed
 * id_auth_v2 request. A ret of 0 marks the cached user as verified and hands control to
 * SdkCore.checkAntiAddiction. The close icon closes the hosting UserActivity.
 */
package com.milero.sdk.user.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.user.UserBaseView;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RealnameView extends UserBaseView {
    public EditText realNameEdit;
    public EditText idCardEdit;
    public EditText phoneEdit;
    public Button submitButton;
    public ImageView closeButton;


    public RealnameView(Context context) {
        super(context);
    }

    public RealnameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RealnameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initView(Context context, AttributeSet attrs) {
        setContentLayout("ppa_user_realname");

        idCardEdit = (EditText) findViewByName("idcard");
        realNameEdit = (EditText) findViewByName("reanname");
        phoneEdit = (EditText) findViewByName("realphone");
        submitButton = (Button) findViewByName("submit");
        closeButton = (ImageView) findViewByName("close");

        //实名输入与输入限制
        InputFilter nameFilter = new InputFilter() {

            // Called for every edit. Returning "" drops the inserted text, and returning source
            // keeps it. A deletion arrives with an empty source, which fails the pattern and
            // returns ""; that equals the deletion itself, so erasing still works even at the
            // length limit.
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // The limit looks at the text before the edit. Once the field holds six or more
                // characters, any insertion is dropped. At five characters, a pasted run of
                // several characters is still accepted whole.
                if (realNameEdit.getText().length() > 5) {
                    return "";
                }

                // The whole inserted chunk must consist of CJK unified ideographs from U+4E00 to
                // U+9FA5. A chunk that mixes such a character with a letter or space is rejected
                // entirely, not trimmed.
                Pattern chinese = Pattern.compile(
                        "[\u4E00-\u9FA5]+");
                Matcher chineseMatcher = chinese.matcher(source.toString());
                if ( !chineseMatcher.matches()){
                    return "";
                }
                return source;
            }
        };
        realNameEdit.setFilters( new InputFilter[]{nameFilter} );

        submitButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (isFastClick()) {
                    return;
                }
                final String idCardNum = idCardEdit.getText().toString();
                final String realName = realNameEdit.getText().toString();
                final String phone = phoneEdit.getText().toString();
                // The checks run name, ID number, phone and stop at the first failure. The phone
                // is validated here but is not put in the request.
                if (Utils.checkRealName( hostContext, realName )
                        && Utils.checkIdCardNum( hostContext, idCardNum )
                        && Utils.checkPhone( hostContext, phone )) {

                    Map<String, Object> checkMap = new HashMap<>();
                    checkMap.put("apitype", "id_auth_v2");
                    checkMap.put("app_id", SdkCore.get().getAppInfo().getAppId());
                    checkMap.put("user_id", AccountManager.get().getUid());
                    checkMap.put("is_idauth", 0);
                    checkMap.put("id_number", idCardNum);
                    checkMap.put("real_name", realName);
                    // Unix time in whole seconds.
                    checkMap.put("time", System.currentTimeMillis() / 1000);
                    // sign is computed over the map as it stands: every field above but not sign
                    // itself. Any field added after this line is left out of the signature.
                    checkMap.put("sign", SignUtil.sign( checkMap ) );

                    // Null is passed here where the other pages pass their host Activity.
                    ApiClient.post(null, checkMap, "", new HttpListener() {
                        @Override
                        public void onSucceed(int what, String tag, String response) {
                            JSONObject json = JSON.parseObject( response );
                            if (json.getInteger( "ret" ) == 0) {
                                // On success the cached user is marked as verified (1) before
                                // checkAntiAddiction runs. On failure the reason is only logged; the
                                // form stays open with no message.
                                AccountManager.get().getUser().setIs_idauth( 1 );
                                LogUtil.d( "实名验证成功" );
                                SdkCore.get().checkAntiAddiction();
                            } else {
                                LogUtil.d( "实名验证失败:" + json.getString( "msg" ) );
                            }



                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            // A transport failure is only logged. The user gets no message, and
                            // the form stays as it is.
                            LogUtil.d( "实名验证失败,请求异常" );
                        }
                    });
                }

            }
        } );

        closeButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserActivity) hostContext).close();
            }
        } );
    }

    @Override
    public UserPageType getPageType() {
        return UserPageType.RealNameView;
    }

    @Override
    public void onShow() {

    }
}
