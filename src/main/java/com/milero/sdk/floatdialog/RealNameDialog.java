/*
 * Dialog that sends a real name and an ID-card number for identity checking. On a confirm click it
 * validates both fields, builds a signed parameter map, and posts it through ApiClient. If the
 * reply's ret is 0, it marks the cached user as verified and closes. It has no countdown, so
 * cancelCountdown does nothing.
 */
package com.milero.sdk.floatdialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.listener.ClickListener;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class RealNameDialog extends BaseDialog {

    public EditText nameInput, idInput;

    public RealNameDialog(Context context) {
        super(context, "ppa_floatwindow_select_person_realname");
        initViews();
    }

    public final void initViews() {
        nameInput = (EditText) findView("et_realname");
        idInput = (EditText) findView("et_idcard");
        Button btnConfirm = (Button) findView("btn_confirm");
        // Uses the SDK's ClickListener, which calls onClicked, in place of a plain
        // OnClickListener.
        btnConfirm.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                String idCard = idInput.getText().toString();
                String name = nameInput.getText().toString();
                // Nothing is sent unless both the name and ID-card checks pass.
                if (Utils.checkRealName(context, name)
                        && Utils.checkIdCardNum(context, idCard)) {
                    Map<String,Object> paramsMap=new HashMap<>();
                    paramsMap.put("apitype", "id_auth_v2");
                    paramsMap.put("app_id", SdkCore.get().getAppInfo().getAppId());
                    paramsMap.put("user_id", AccountManager.get().getUid());
                    paramsMap.put("id_number", idCard);
                    paramsMap.put("is_idauth", 0);
                    paramsMap.put("real_name", name);
                    // The time is in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
                    paramsMap.put("time", System.currentTimeMillis()/1000);
                    // Added last, so the signature covers every other entry but not itself.
                    paramsMap.put("sign", SignUtil.sign(paramsMap));
                    ApiClient.post((Activity) context, paramsMap, "", new HttpListener(){
                        @Override
                        public void onSucceed(int what, String tag, String response) {
                            JSONObject jObject = JSON.parseObject(response);
                            int ret = jObject.getInteger("ret");
                            // A ret of 0 means success; any other value shows the server's msg.
                            if (ret == 0) {
                                SdkCore.get().showToast("实名认证成功");
                                // Setting 1 hides the auth label and drops the real-name item the
                                // next time the float menu is built.
                                AccountManager.get().getUser().setIs_idauth(1);
                                // 实名认证成功后
                                close();
                            } else {
                                SdkCore.get().showToast(jObject.getString("msg"));
                            }
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            SdkCore.get().showToast( "实名认证失败");
                        }
                    });

                }
            }
        });
    }

    /**
     * Left empty because this dialog starts no countdown.
     */
    @Override
    public void cancelCountdown() {
    }
}
