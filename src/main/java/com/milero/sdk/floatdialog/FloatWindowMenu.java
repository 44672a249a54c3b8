/*
 * Builds the floating account menu as a PopupWindow holding a grid of icons. showFloatWindow
 * inflates the layout, sizes and places the popup, fills the header, creates the static
 * menuAdapter, fills it through buildFullMenu and wires clicks through bindMenuItemClicks. Each
 * grid item is a string key. The key names the icon drawable in getView and picks the action in
 * the click handler. A checkbox switches the adapter between the full item list and a short list,
 * then calls notifyDataSetChanged. A separate path builds a signed query string from app, role and
 * user data and opens the red-packet web page with it.
 */
package com.milero.sdk.floatdialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milero.sdk.config.ApiUrls;
import com.milero.sdk.config.SdkConfig;
import com.milero.sdk.cp.SdkCore;
import com.milero.sdk.floatview.FloatWebViewActivity;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.notice.AnnouncementDialog;
import com.milero.sdk.util.DeviceUtil;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatWindowMenu {
    /**
     * Shared by every static method here and replaced on each showFloatWindow call. It must be
     * created before buildShortMenu or buildFullMenu run, as they write into it.
     */
    public static FloatMenuAdapter menuAdapter;

    public static FloatMenuAdapter getMenuAdapter() {
        return menuAdapter;
    }

    public static void showShortMenu(Context context) {
        buildShortMenu(context);
    }

    /**
     * Each click maps the item position to its key through the adapter and branches on that key.
     * The popup is dismissed before any action runs.
     */
    public static void bindMenuItemClicks(final Context context, View menuView,
            final PopupWindow window) {
        GridView gridview = menuView.findViewById(ResourceUtil.getId(context,
                "activity_grid"));
        gridview.setAdapter(menuAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                window.dismiss();
                LogUtil.e("====" + getMenuAdapter().getItemId(position));

                // The key is read at click time, so after the checkbox switches lists the same
                // position leads to a different action.
                String key = getMenuAdapter().getItem(position);
                if ("ppa_floatview_icon_activity".equals(key)) {
                    // 活动奖励按钮事件
                    openRedPacket(context);
                } else if ("ppa_floatview_icon_person".equals(key)) {
                    // 个人中心无操作
                } else if ("ppa_floatview_icon_pwd".equals(key)) {
                    // 修改密码
                    if (AccountManager.get().getUser().getIs_bindphone() == 1) {
                        // 已绑定手机号
                        window.dismiss();
                        new ResetPasswordDialog(context);

                    } else {
                        // 未绑定
                        CommonDialog dialog = new CommonDialog(context, "确认跳转绑定手机？",
                                "您未绑定手机，不能修改密码，请先绑定手机，是否跳转绑定手机页面");
                        dialog.setLeftButtonText("取消");
                        dialog.setRightButtonText("确认");
                        // Left button: just close the prompt.
                        dialog.setOnLeftClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface customDialog, int which) {
                                customDialog.cancel();
                            }
                        });
                        // Right button: close the prompt and the popup, then open the bind dialog
                        // in their place.
                        dialog.setOnRightClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface customDialog, int which) {
                                customDialog.cancel();
                                window.dismiss();
                                new BindPhoneDialog(context);
                            }
                        });
                        dialog.show();
                    }
                } else if ("ppa_floatview_icon_unbind".equals(key)) {
                    // 解绑手机
                    new UnbindPhoneDialog(context);

                } else if ("ppa_floatview_icon_bind".equals(key)) {
                    // 绑定手机
                    new BindPhoneDialog(context);

                } else if ("ppa_floatview_icon_realname".equals(key)) {
                    new RealNameDialog(context);
                } else if ("ppa_floatview_icon_announcement".equals(key)) {
                    AnnouncementDialog dialog = new AnnouncementDialog(context);
                    dialog.show();
                } else if ("ppa_floatview_icon_customer".equals(key)) {
                    // 在线客服
                    String qqNum = Utils.getQQCustomerNum();
                    // An empty value shows a toast, with no intent sent.
                    if (TextUtils.isEmpty(qqNum)) {
                        SdkCore.get().showToast("未配置qq客服号码！");
                    } else {
                        // A value starting with http is opened as a web link; any other value is
                        // taken as a number and put into a chat URI.
                        if(qqNum.startsWith("http")) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(qqNum)));
                        } else {
                            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNum;
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                } else if ("ppa_floatview_icon_gzh".equals(key)) {
                    WxOfficialHelper.showWxPopup(context);

                }
            }

        });
    }

    public static void showFloatWindow(final Context context, boolean isLeft) {
        // Without a cached user the header and menu can't be filled, so nothing is shown.
        if (AccountManager.get().getUser() == null) {
            LogUtil.e("show floatwindow error: user is null");
            return;
        }
        View menuView = LayoutInflater.from(context).inflate(
                ResourceUtil.getLayoutId(context, "ppa_floatwindow_select"), null);
        int screenWidth = SystemUtils.getScreenWidth((Activity) context);
        int screenHeight = SystemUtils.getScreenHeight((Activity) context);
        int width;
        int height;
        // Width greater than height is treated as landscape. Division comes before multiplication,
        // so each part is rounded down first. Example: 1920x1080 gives width 1920/14=137, times 5
        // = 685, and height 1080/12=90, times 7 = 630.
        if (screenWidth > screenHeight) {
            // 横屏
            width = screenWidth / 14 * 5;
            height = screenHeight / 12 * 7;
        } else {
            width = screenWidth / 12 * 8;
            height = screenHeight / 12 * 4;
        }
        PopupWindow window = new PopupWindow(menuView, width, height);

        View view = window.getContentView();
        // A background drawable is set together with outside touch, so touches outside the popup
        // dismiss it.
        window.setBackgroundDrawable(new ColorDrawable());
        window.setOutsideTouchable(true);
        // Both sides use START gravity. The left menu sits at x=10. The right menu is shifted by
        // screen width minus popup width minus 10, e.g. 1920-685-10=1225, with a y offset of 30.
        if (isLeft) {
            window.showAtLocation(
                    ((Activity) context).getWindow().getDecorView(),
                    Gravity.START, 10, 0);
        } else {
            window.showAtLocation(
                    ((Activity) context).getWindow().getDecorView(),
                    Gravity.START,
                    SystemUtils.getScreenWidth(((Activity) context)) - width - 10,
                    30);
        }

        View strategyLayout = view
                .findViewById(ResourceUtil.getId(context, "strategy_layout"));
        strategyLayout.setBackgroundResource(ResourceUtil.getDrawableId(
                context, SdkConfig.strategyBackground));

        TextView versionTextView = view
                .findViewById(ResourceUtil.getId(context,
                        "version"));
        versionTextView.setText("v2.2.5");

        final TextView authView = view.findViewById(ResourceUtil.getId(context,
                "auth"));
        // A value of 1 hides the label with INVISIBLE, so its space in the layout is kept.
        // RealNameDialog sets this same value after a successful check.
        if (AccountManager.get().getUser().getIs_idauth() == 1) {
            authView.setVisibility(View.INVISIBLE);
        }

        final TextView accountView = view.findViewById(ResourceUtil.getId(context,
                "account"));
        accountView.setText(AccountManager.get().getUser().getUser_name());

        // Starts empty; the next line fills it before the grid is given the adapter.
        menuAdapter = new FloatMenuAdapter(context, new String[]{}, new String[]{});

        refreshFullMenu(context);
        bindMenuItemClicks(context, menuView, window);
        CheckBox checkbox = view.findViewById(ResourceUtil.getId(context, "check_view"));
        // Checked shows the short list, unchecked the full list. The setters only swap the arrays,
        // so the grid redraws only because notifyDataSetChanged is called afterwards.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (view.isChecked()) {
                    // 只显示客服和公众号按钮
                    showShortMenu(context);

                } else {
                    // 显示正常型按钮
                    refreshFullMenu(context);
                }
                getMenuAdapter().notifyDataSetChanged();
            }
        });
    }

    public static void refreshFullMenu(Context context) {
        buildFullMenu(context);
    }

    public static void openRedPacket(Context context) {
        openRedPacketPage(context);
    }

    /**
     * Every value is put into the map before sign is computed over it, so the signature covers the
     * URL-encoded server and role names and the time in seconds, but not itself. Each pair is
     * joined as key=value&, and the last & is cut off. The map is never empty here, so the cut is
     * in range. HashMap sets no fixed order for the pairs.
     */
    public static String buildQueryString(Context context) throws UnsupportedEncodingException {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("app_id", SdkCore.get().getAppInfo().getAppId());
        paramsMap.put("device", DeviceUtil.getUniqueID(context));
        paramsMap.put("server_id", SdkCore.get().getRole().getServerId());
        paramsMap.put("server_name",
                URLEncoder.encode(SdkCore.get().getRole().getServerName(), "utf-8"));
        paramsMap.put("role_id", SdkCore.get().getRole().getRoleId());
        paramsMap.put("role_name",
                URLEncoder.encode(SdkCore.get().getRole().getRoleName(), "utf-8"));
        paramsMap.put("role_level", SdkCore.get().getRole().getRoleLevel());
        paramsMap.put("tag1", Utils.getTag1(context));
        paramsMap.put("tag2", Utils.getTag2(context));
        paramsMap.put("tag3", Utils.getTag3(context));
        paramsMap.put("tag4", Utils.getTag4(context));

        paramsMap.put("time", System.currentTimeMillis() / 1000);
        paramsMap.put("user_id", AccountManager.get().getUid());
        paramsMap.put("sign", SignUtil.sign(paramsMap));

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            sb.append("&");
        }
        return sb.substring(0, sb.length() - 1);
    }

    public static void openRedPacketPage(Context context) {
        // Shows a toast when there is no role or the role id is empty. This also keeps
        // buildQueryString from reading a missing role.
        if (SdkCore.get().getRole() == null
                || (SdkCore.get().getRole() != null && TextUtils.isEmpty(SdkCore.get().getRole().getRoleId()))) {
            SdkCore.get().showToast("未登录服务器不能打开红包页面");
        } else {
            try {
                context.startActivity(FloatWebViewActivity.createIntent(context,
                        ApiUrls.getRedPacketUrl() + buildQueryString(context), "活动奖励"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The short list holds the customer item only when that option is on, and always holds the
     * public-account item. So it has one or two entries.
     */
    public static void buildShortMenu(Context context) {
        List<String> keys = new ArrayList<>();
        List<String> labels = new ArrayList<String>();

        if (Utils.isShowFloatViewCustomer()) {
            keys.add("ppa_floatview_icon_customer");
            labels.add("在线客服");
        }

        keys.add("ppa_floatview_icon_gzh");
        labels.add("公众号");

        // Keys and labels are added in pairs, so the two arrays stay the same length and line up
        // by index. getView depends on this.
        String[] keyArr = new String[keys.size()];
        keys.toArray(keyArr);
        String[] labelArr = new String[labels.size()];
        labels.toArray(labelArr);
        FloatMenuAdapter.setItemKeys(menuAdapter, keyArr);
        FloatMenuAdapter.setItemLabels(menuAdapter, labelArr);
    }

    /**
     * Order of the full list: red packet (if enabled), change password (always), unbind or bind
     * (chosen by the bind flag), real-name (when the auth flag is 0 or 2), then announcement (only
     * when its info exists and isShow is true). For example, a bound, unverified user with red
     * packets off and no announcement gets pwd, unbind, realname.
     */
    public static void buildFullMenu(Context context) {
        List<String> keys = new ArrayList<>();
        List<String> labels = new ArrayList<String>();

        if (SdkConfig.redPacketEnabled) {
            keys.add("ppa_floatview_icon_activity");
            labels.add("活动红包");
        }

        keys.add("ppa_floatview_icon_pwd");
        labels.add("修改密码");

        if (AccountManager.get().getUser().getIs_bindphone() == 1) {
            keys.add("ppa_floatview_icon_unbind");
            labels.add("解绑手机");
        } else {
            keys.add("ppa_floatview_icon_bind");
            labels.add("绑定手机");
        }

        if (AccountManager.get().getUser().getIs_idauth() == 0
                || AccountManager.get().getUser().getIs_idauth() == 2) {
            keys.add("ppa_floatview_icon_realname");
            labels.add("实名认证");
        }

        if (SdkCore.get().mAnnouncementInfo != null
                && SdkCore.get().mAnnouncementInfo.isShow()) {
            keys.add("ppa_floatview_icon_announcement");
            labels.add("公告");
        }

        String[] keyArr = new String[keys.size()];
        keys.toArray(keyArr);
        String[] labelArr = new String[labels.size()];
        labels.toArray(labelArr);
        FloatMenuAdapter.setItemKeys(menuAdapter, keyArr);
        FloatMenuAdapter.setItemLabels(menuAdapter, labelArr);
    }

    /**
     * Keeps two parallel arrays: keys, which are drawable resource names and action ids, and
     * labels, which are display text.
     */
    public static class FloatMenuAdapter extends BaseAdapter {

        public LayoutInflater inflater;
        public Context context;
        public String[] itemKeys, itemLabels;

        public FloatMenuAdapter(Context context, String[] itemKeys, String[] itemLabels) {
            this.itemKeys = itemKeys;
            this.itemLabels = itemLabels;
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * The static setters replace an adapter's array and return the array passed in. They do
         * not notify the grid.
         */
        public static String[] setItemKeys(FloatMenuAdapter adapter, String[] itemKeys) {
            adapter.itemKeys = itemKeys;
            return itemKeys;
        }

        public static String[] setItemLabels(FloatMenuAdapter adapter, String[] itemLabels) {
            adapter.itemLabels = itemLabels;
            return itemLabels;
        }

        @Override
        public int getCount() {
            // The count comes from the keys only, so the labels array must be at least as long.
            return itemKeys.length;
        }

        @Override
        public String getItem(int position) {
            return itemKeys[position];
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 动态调用文件
            View view = inflater.inflate(ResourceUtil.getLayoutId(context,
                    "ppa_grid_item"), null);
            ImageView image = view.findViewById(ResourceUtil.getId(context,
                    "activity_image"));
            TextView text = view.findViewById(ResourceUtil.getId(context,
                    "activity_text"));
            // The key is looked up as a drawable name, so each key needs a drawable of the same
            // name.
            image.setImageResource(ResourceUtil.getDrawableId(context, itemKeys[position]));
            text.setText(itemLabels[position]);
            return view;
        }

    }
}
