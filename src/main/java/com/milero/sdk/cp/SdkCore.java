/*
 * Runs the game-facing side of an Android SDK as one shared singleton: startup config and
 * announcement requests, account login, payment launch, pending-order checks, anti-addiction
 * prompts, a play-time service and a floating view. The listener must be set before initSdk,
 * because init results reach the game only through its onInit calls. initSdk records the game
 * activity, creates the main-thread handler and reads the app id and key from manifest metadata.
 * Network callbacks and delayed work post message codes to YPSdkHandler, which shows dialogs,
 * shows toasts, runs order checks and opens pages on the main looper. Flags such as isInitSuccess,
 * isEnterServer and isDevicePermission, plus mRoleInfo and mPayinfo, are shared state that login,
 * logout, setRole and pay read and reset.
 */
package com.milero.sdk.cp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.milero.sdk.YPApp;
import com.milero.sdk.antiaddiction.AntiAddictionDialog;
import com.milero.sdk.api.ApiClient;
import com.milero.sdk.api.RealNameReporter;
import com.milero.sdk.bean.AnnouncementInfo;
import com.milero.sdk.bean.AppConfigInfo;
import com.milero.sdk.bean.AppInfo;
import com.milero.sdk.config.ApiUrls;
import com.milero.sdk.config.SdkConfig;
import com.milero.sdk.cp.listener.YPSdkListener;
import com.milero.sdk.data.AccountDatabase;
import com.milero.sdk.data.OrderRecorder;
import com.milero.sdk.floatview.MyFloatView;
import com.milero.sdk.ui.GameEntry;
import com.milero.sdk.ui.UserPageType;
import com.milero.sdk.helper.ApkInstaller;
import com.milero.sdk.helper.LoginHandler;
import com.milero.sdk.manager.AccountManager;
import com.milero.sdk.net.HttpListener;
import com.milero.sdk.params.CommonParams;
import com.milero.sdk.params.ConfigParams;
import com.milero.sdk.params.EventParams;
import com.milero.sdk.params.SignUtil;
import com.milero.sdk.pay.PayActivity;
import com.milero.sdk.services.GameTimeService;
import com.milero.sdk.user.UserActivity;
import com.milero.sdk.util.LogUtil;
import com.milero.sdk.util.ResourceUtil;
import com.milero.sdk.util.SharePrefUtil;
import com.milero.sdk.util.SystemUtils;
import com.milero.sdk.util.ToastUtil;
import com.milero.sdk.util.Utils;
import com.milero.sdk.view.dialog.CommonDialog;
import com.milero.sdk.view.dialog.UpdateDialog;
import com.yp.mutil.MutilSdk;
import com.yp.mutilbase.PayReportInfo;
import com.yp.platform.PlatformBaseSdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkCore {
    /**
     * Set lazily by get(); it is public, so every caller shares the same SdkCore state.
     */
    public static SdkCore instance;
    public AppInfo appInfo;
    public Activity mActivity;
    /**
     * Set true when the app id and key are found, then overwritten by the outcome of the config
     * request; login will not proceed while it is false.
     */
    public boolean isInitSuccess;
    public boolean isLogin = false;
    public YPSdkListener mYPSdkListener;
    /**
     * Holds the order only while a pay check response launches the pay page; it is nulled right
     * after each launch.
     */
    public Payinfo mPayinfo;
    /**
     * Created on the first getHandler call. showToast and checkPayDelay use this field directly,
     * so getHandler must have run first; initSdk calls it early.
     */
    public YPSdkHandler mYingpaiSdkHandler;
    public UpdateDialog updateView; //升级显示
    public RoleInfo mRoleInfo; //当前登陆角色
    public PlatformBaseSdk mPlatformBaseSdk;
    public AnnouncementInfo mAnnouncementInfo;
    /**
     * Binder of the bound play-time service; null until onServiceConnected, and again after
     * destroyTimeService or a disconnect.
     */
    public GameTimeService.TimeBinder gameTimeService;
    /**
     * Non-null from bind until unbind; createTimeService checks it together with gameTimeService
     * so that it does not bind twice.
     */
    public GameTimeServiceConnection mGameTimeServiceConnection;


    /**
     * Set by setRole and cleared by logout, so an offline report is only sent for a session that
     * entered a server.
     */
    public boolean isEnterServer = false;






    /**
     * Set once READ_PHONE_STATE is granted; when permission is forced, login returns early until
     * this is true.
     */
    public boolean isDevicePermission = false; //设备权限
    /**
     * Guards logStart so that the start event is posted at most once for this instance.
     */
    public boolean isLogStart = false;
    /**
     * Kept so that a later grant can dismiss it and so that showPermissionDialog does not open a
     * second one.
     */
    public CommonDialog mPermissionDialog;



    /**
     * Message codes handled by YPSdkHandler.handleMessage; each must stay distinct, because
     * dispatch compares msg.what against them in turn.
     */
    public static int HANDLER_CODE_SHOW_SUCCESS_VIEW = 0x1001;
    public static int HANDLER_CODE_SHOW_MARQUEEVIEW = 0x1002;
    public static int HANDLER_CODE_REQUEST_PERMISSION = 0x1003;
    public static int HANDLER_CODE_SHOW_TOAST = 0x1004;
    public static int HANDLER_CODE_SHOW_TOAST_YOUKE = 0x1005;
    public static int HANDLER_CODE_SHOW_CHECK_ORDER = 0x1006;
    public static int HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY = 0x1007;
    public static int HANDLER_CODE_SHOW_IDAUTH = 0x1008;
    public static int HANDLER_CODE_REALNAME_QUERY = 0x1009;
    public static int HANDLER_CODE_SHOW_MARQUEEVIEW_EXIT = 0x1010;
    public static int HANDLER_CODE_SHOW_LOGIN_VIEW = 0x1011;

    /**
     * Created by addMyFloatViewToWindow and nulled by removeFloatView.
     */
    public MyFloatView mMyFloatView;


    /**
     * Creation is locked on the class so that two threads cannot build separate instances; the
     * return after the block reads the field without the lock.
     */
    public static SdkCore get() {
        synchronized (SdkCore.class) {
            if (instance == null)
                instance = new SdkCore();
        }
        return instance;
    }

    /**
     * sdk初始化
     */
    public boolean initSdk(Activity activity, boolean isDebug, String channelfrom, PlatformBaseSdk mPlatformBaseSdk) {
        // The activity must be stored first, because getHandler, setOaid and the request builders
        // below all read mActivity.
        onCreate(activity);
        this.mPlatformBaseSdk = mPlatformBaseSdk;

        setUserNotchArea(activity);
        // getHandler creates the handler here, before any showToast call needs it; handleMessage
        // ignores the permission code itself.
        getHandler().sendEmptyMessageAtTime(HANDLER_CODE_REQUEST_PERMISSION,2000);
        // Stays false unless both metadata values are found; a NameNotFoundException also leaves
        // it false and leads to the failure path.
        isInitSuccess = false;

        // AccountManager needs this database before login or logout can read stored accounts.
        AccountDatabase accountDatabase = new AccountDatabase(activity);
        AccountManager.get().setDbAccount(accountDatabase);
        //获得应用信息
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String appId = Utils.getMetaData(activity, "s_appid");
            String appKey = Utils.getMetaData(activity, "s_appkey");
            String s_adid = Utils.getMetaData(activity, "s_adid");


            // On the test server, the id and key read from metadata are replaced.
            if (ApiUrls.isTestServer()) {
                appId = "YOUR_TEST_APP_ID";
                appKey = "YOUR_TEST_APP_KEY";
            }
            // Both values must be non-empty; an empty id or key fails init, and none of the
            // config, notice or order requests below is made.
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                isInitSuccess = true;

                String version = "1.0.6";
                String sdkversion = "2.2.5";
                // The version strings are fixed here and carried in AppInfo along with the debug
                // flag, ad id and channel.
                appInfo = new AppInfo(appId, appKey, isDebug, version, s_adid, sdkversion, channelfrom);
            } else {
                get().showToast("未配置gameid，或者gamekey");
                isInitSuccess = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs whether or not init succeeded.
        setOaid();


        SharePrefUtil.putLong("key_start_game_time", 0);

        // On success, pending orders are rechecked, config is fetched without auto-login and the
        // announcement is loaded; onInit is then reported by the config callback, not here.
        if (isInitSuccess) {
            checkOrder();
            requestConfig(false);
            requestNotify();
        } else {
            // The listener must already be set, because it is called here without a null check.
            mYPSdkListener.onInit(YPCode.CODE_FAIL);
            return false;
        }

        return true;
    }

    /**
     * 用户id启动日志
     */
    private void logStart() {
        // Called from both the OAID callback and initMutilSdk; whichever runs first posts the
        // event, and later calls return here.
        if (isLogStart) {
            return;
        }
        Map<String, Object> commonParams = new HashMap<>();
        commonParams.put("apitype", "event");
        commonParams.put("ver", 1);
        commonParams.put("data", EventParams.buildStartData(mActivity));
        ApiClient.postEvent(commonParams);
        isLogStart = true;
    }

    /**
     * The identifier SDK callback stores the OAID only when it is supported and a supplier is
     * given, and it calls logStart in every case, after any OAID has been stored.
     */
    private void setOaid() {
        MdidSdkHelper.InitSdk(mActivity,true,new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupported, IdSupplier idSupplier) {
                if (idSupplier != null && isSupported) {
                    YPApp.moaid = idSupplier.getOAID();
                }
                logStart();
            }
        });
    }


    /**
     * 获取公告信息
     */
    private void requestNotify() {
        // A failure only logs, so mAnnouncementInfo keeps its previous value, which may be null.
        ApiClient.requestNotice(new HttpListener() {
            @Override
            public void onFailed(int errorCode, String errorMessage) {
                LogUtil.e("获取公告失败");
            }

            @Override
            public void onSucceed(int whatApi, String tag, String data) {
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(data);
                        // A missing ret makes the unboxing to int throw, and the catch below turns
                        // that into a log entry.
                        int ret = jsonObject.getInteger("ret");
                        if (ret == 0) {
                            JSONObject popupData = jsonObject.getJSONObject("data");
                            JSONArray jsonArray = popupData.getJSONArray("popup");
                            // Each entry replaces mAnnouncementInfo until one that shows is kept;
                            // game_id "0" shows for any app id.
                            for (Object o : jsonArray) {
                                JSONObject popup = (JSONObject) o;
                                if (o == null) {
                                    break;
                                }
                                String gameId = popup.getString("game_id");
                                String title = popup.getString("title");
                                String content = popup.getString("content");
                                mAnnouncementInfo = new AnnouncementInfo();
                                // Example: with app id 123 and entries whose game_id is 5 and then
                                // 123, the second entry is kept and shown; if no entry matches,
                                // the last one is kept with show left false.
                                if (!TextUtils.isEmpty(gameId) && appInfo.getAppId().equals(gameId)) {
                                    mAnnouncementInfo.setShow(true);
                                }
                                if ("0".equals(gameId)) {
                                    mAnnouncementInfo.setShow(true);
                                }
                                mAnnouncementInfo.setTitle(title);
                                mAnnouncementInfo.setContent(content);
                                if (mAnnouncementInfo.isShow()) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("解析公告异常");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * goToLogin is true only when login found init incomplete; the success path then calls login
     * again itself.
     */
    private void requestConfig(final boolean goToLogin) {
        Map<String, Object> params = ConfigParams.build(mActivity);
        ApiClient.post(mActivity, params, "", new HttpListener() {
            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // A network failure reports failure, clears the init flag and opens a dialog that
                // lets the player exit.
                mYPSdkListener.onInit(YPCode.CODE_FAIL);
                SdkCore.get().showToast("初始化失败，请检查配置！");
                isInitSuccess = false;
                showGetConfigFail();
            }

            @Override
            public void onSucceed(int whatApi, String tag, String data) {
                JSONObject jsonObject = JSON.parseObject(data);
                JSONObject dataMap = jsonObject.getJSONObject("data");
                // Success needs a non-empty data object and ret 0; anything else reports failure
                // without a dialog.
                if (dataMap != null && !dataMap.isEmpty() && jsonObject.getInteger("ret") == 0) {
                    AppConfigInfo configInfo = new AppConfigInfo();
                    configInfo.setConfig(dataMap);
                    // The config must be stored before onInit reports success, because login
                    // refuses to continue while getAppConfigInfo is null.
                    appInfo.setAppConfigInfo(configInfo);
                    LogUtil.i("获取配置成功");
                    mYPSdkListener.onInit(YPCode.CODE_SUCCESS);
                    SdkConfig.init();
                    isInitSuccess = true;
                    if (goToLogin) {
                        login();
                    }
                } else {
                    mYPSdkListener.onInit(YPCode.CODE_FAIL);
                    LogUtil.e("获取配置失败:" + data);
                    isInitSuccess = false;
                }
            }
        });
    }

    /**
     * Shown only when the config request fails; its left button ends the process instead of
     * retrying.
     */
    public void showGetConfigFail() {
        CommonDialog dialog = new CommonDialog(mActivity,
                "初始化失败",
                "初始化失败，检查wifi或者数据是否开启，检查游戏是否有网络权限，重启游戏", true);
        dialog.setLeftButtonText("退出游戏");
        dialog.setOnLeftClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        dialog.show();
    }

    private void setUserNotchArea(Activity activity) {
        // Display cutout mode exists from API 28, so older versions keep their default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LogUtil.dwithLine("允许页面延伸到刘海区域");
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    public boolean isLogin() {
        return this.isLogin;
    }

    public void setLogin(boolean bool) {
        this.isLogin = bool;
    }

    /**
     * Only forwards to ApiUrls; it does not change the debug flag held in appInfo.
     */
    public void setIsDebug(boolean isDebug) {
        ApiUrls.setDebug(isDebug);
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * sdk登陆
     */
    public void login() {
        // Each login first unbinds the play-time service and drops the role, so timing restarts
        // only after setRole.
        destroyTimeService(mActivity);
        mRoleInfo = null;
        if (ApiUrls.isTestServer()) {
            showToast("YP正在使用测试服");
        }
        // When permission is forced, login hands off to getPermission, which calls login again
        // once READ_PHONE_STATE is granted.
        if (Utils.isForcePermission() && !isDevicePermission) {
            getPermission(mActivity);
            return;
        }
        if (!isInitSuccess) {
            showToast("未初始化成功,请尝试启动应用");
            // requestConfig(true) calls login again from its success callback, so the player does
            // not have to retry.
            requestConfig(true);
            return;
        }
        if (get().getAppInfo().getAppConfigInfo() == null) {
            showToast("未初始化成功,请检查配置");
            return;
        }

        // Auto-login uses the first stored account; an empty list means first use and sends the
        // player to registration.
        List<String> accounts = AccountManager.get().getAccounts();
        if (accounts.size() > 0) {
            // After an explicit logout, the login page is shown instead of signing the stored
            // account in again.
            if(AccountManager.get().isLogout()){
                Intent intent = UserActivity.createIntent(mActivity, UserPageType.LoginView);
                mActivity.startActivity(intent);
            }else{
                final String account = accounts.get(0);
                String password = AccountManager.get().getPassword(account);
                // The follow-up UI is posted to the handler rather than run here, so it runs on
                // the main looper.
                LoginHandler.getInstance().login(mActivity, account, password, new LoginHandler.LoginCallback() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        if (isSuccess) {
                            final List<String> accounts = AccountManager.get().getAccounts();

                            Message message = Message.obtain();
                            message.what = HANDLER_CODE_SHOW_SUCCESS_VIEW;
                            // The account list is read again after login instead of reusing the
                            // list captured before it, and its first entry goes to the success
                            // view.
                            message.obj = accounts.get(0);
                            getHandler().sendMessage(message);

                            Message idAuthMessage = Message.obtain();
                            idAuthMessage.what = HANDLER_CODE_SHOW_IDAUTH;
                            // The real-name prompt follows the success view after 6000 ms.
                            getHandler().sendMessageDelayed(idAuthMessage, 6000);
                        } else {
                            // A failed auto-login falls back to the manual login page.
                            getHandler().sendEmptyMessage(HANDLER_CODE_SHOW_LOGIN_VIEW);
                        }
                    }
                });
            }
        } else {
            Intent intent;
            // Quick registration is offered when the config allows it; otherwise phone
            // registration opens.
            if (Utils.isQuickRegisterValid()) {
                intent = UserActivity.createIntent(mActivity, UserPageType.RegisterQuickView);
            } else {
                intent = UserActivity.createIntent(mActivity, UserPageType.RegisterPhoneView);
            }
            mActivity.startActivity(intent);
        }
    }

    /**
     * 获取当前应用信息
     */
    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * 设置回调
     */
    public void setYPSdkListener(YPSdkListener listener) {
        mYPSdkListener = listener;
    }

    public YPSdkListener getYPSdkListener() {
        return mYPSdkListener;
    }

    /**
     * 用户登出
     */
    public void logout() {
        mRoleInfo = null;
        // The next user gets the guest and play-time tips once too.
        GameEntry.guestTipShown = GameEntry.antiAddictionShown = false;
        // The offline state (0) is reported only if setRole marked the session as in a server and
        // the user is id-authenticated, which matches the online report in setRole.
        if (isEnterServer) {
            if (AccountManager.get().getUser() != null && AccountManager.get().getUser().getIs_idauth() == 1) {
                RealNameReporter.reportOnlineState(mActivity, 0);
            }
            isEnterServer = false;
        }
        hideFloatView();
        setLogin(false);
        AccountManager.get().logout();
        // Unbinding here means no play time is counted for the logged-out user.
        destroyTimeService(mActivity);
        LoginHandler.getInstance().logout(mActivity);
    }


    /**
     * 初始化方法
     */
    public void onCreate(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * 启动用户时长统计服务
     */
    public void createTimeService(Activity activity) {
        // Binds only when neither a binder nor a connection exists; BIND_AUTO_CREATE starts the
        // service, and timing begins in onServiceConnected.
        if (gameTimeService == null && mGameTimeServiceConnection == null) {
            Intent timeServiceIntent = new Intent(activity, GameTimeService.class);
            mGameTimeServiceConnection = new GameTimeServiceConnection();
            activity.bindService(timeServiceIntent, mGameTimeServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * A call with no connection does nothing, so login, logout, setRole and onDestroy can all call
     * it without checking first.
     */
    public void destroyTimeService(Activity activity) {
        // A binding is undone whether or not the service has connected yet.
        if (mGameTimeServiceConnection != null) {
            // Timing is stopped before unbinding, while the binder can still be reached.
            stopTimeService();
            activity.unbindService(mGameTimeServiceConnection);
            gameTimeService = null;
            mGameTimeServiceConnection = null;
        }
    }

    /**
     * 开始计时
     */
    public void startTimeService() {
        // Does nothing before the service connects; in that case onServiceConnected starts timing
        // itself.
        if (gameTimeService != null) {
            gameTimeService.startTiming();
        }
    }

    public void stopTimeService() {
        if (gameTimeService != null) {
            gameTimeService.stopTiming();
        }
    }

    /**
     * The constructor is private, so only createTimeService creates instances, one per binding.
     */
    public class GameTimeServiceConnection implements ServiceConnection {

        private GameTimeServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service's local TimeBinder.
            gameTimeService = (GameTimeService.TimeBinder) service;
            gameTimeService.startTiming();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is cleared; the connection stays set, so createTimeService will not
            // rebind until destroyTimeService runs.
            gameTimeService = null;
        }
    }


    /**
     * Resumes timing when the activity starts; onStop pairs with this and stops it.
     */
    public void onStart() {
        startTimeService();
    }

    /**
     * 退出
     */
    public void onDestroy() {
        // The float view is removed only if it is attached, and the service is unbound last.
        AccountManager.get().exit();
        if (mMyFloatView != null && mMyFloatView.isAttachedToWindow()) {
            mMyFloatView.remove();
        }
        destroyTimeService(mActivity);
    }

    public void onPause() {
    }

    public void onStop() {
        stopTimeService();
    }

    public void onNewIntent(Intent intent) {


    }


    public void onResume() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result to ApkInstaller without filtering by request code.
        ApkInstaller.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    public Activity getGameActivity() {
        return mActivity;
    }

    /**
     * Lazily creates the handler with the current mActivity; later changes to mActivity do not
     * update the handler's own activity field, which only the toast branch reads.
     */
    public YPSdkHandler getHandler() {
        if (mYingpaiSdkHandler == null) {
            mYingpaiSdkHandler = new YPSdkHandler(mActivity);
        }
        return mYingpaiSdkHandler;
    }

    /**
     * 退出游戏
     */
    public void quit(final Activity activity) {
        // Only shows the confirm dialog; the game is told through onQuit and handles the exit
        // itself.
        showDialog(activity);
    }

    private void showDialog(Activity activity) {
        CommonDialog exitDialog = new CommonDialog(activity, "退出游戏", "是否确认退出游戏？");
        exitDialog.setOnLeftClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        exitDialog.setOnRightClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, the float view and the login success view are removed before the
                // game is told through onQuit.
                removeFloatView();
                LoginHandler.getInstance().dismissLoginSuccess();
                dialog.dismiss();
                mYPSdkListener.onQuit(YPCode.CODE_SUCCESS, "退出游戏成功");
            }
        });
        exitDialog.setLeftButtonText("再玩一会");
        exitDialog.setRightButtonText("结束游戏");
        exitDialog.show();
    }


    /**
     * Bound to the main looper whatever thread posts, so SDK code can post UI work from network
     * callbacks.
     */
    public class YPSdkHandler extends Handler {
        public Activity activity;

        public YPSdkHandler(Activity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLER_CODE_SHOW_SUCCESS_VIEW) {
                LogUtil.dwithLine("show login success view");
                LoginHandler.getInstance().showLoginSuccess(mActivity);
            } else if (msg.what == HANDLER_CODE_SHOW_MARQUEEVIEW) {
                // Both marquee codes close the pay page and show the tip from msg.obj; they differ
                // only in the last dialog argument.
                String tip = (String) msg.obj;
                PayActivity.finishPayPage();

                AntiAddictionDialog dialog = new AntiAddictionDialog(mActivity, "防沉迷提醒", tip,2,false);
                dialog.show();
                // GameEntry records that the dialog was shown; logout resets that flag.
                GameEntry.onAntiAddictionShown();
            }else if (msg.what == HANDLER_CODE_SHOW_MARQUEEVIEW_EXIT) {
                String tip = (String) msg.obj;
                PayActivity.finishPayPage();

                AntiAddictionDialog dialog = new AntiAddictionDialog(mActivity, "防沉迷提醒", tip,2,true);
                dialog.show();
                GameEntry.onAntiAddictionShown();
            } else if (msg.what == HANDLER_CODE_SHOW_TOAST_YOUKE) {
                // The guest tip shows at most once until logout resets GameEntry.guestTipShown.
                if (!GameEntry.isGuestTipShown()) {
                    String tip = (String) msg.obj;
                    GameEntry.showGuestTip(mActivity, tip);
                }
            } else if (msg.what == HANDLER_CODE_REQUEST_PERMISSION) {
                // 不做处理
            } else if (msg.what == HANDLER_CODE_SHOW_IDAUTH) {
                GameEntry.showIdAuth(mActivity);
            } else if (msg.what == HANDLER_CODE_SHOW_TOAST) {
                String tip = (String) msg.obj;
                // Uses the activity the handler captured when it was created, not mActivity.
                ToastUtil.show(activity, tip);
            } else if (msg.what == HANDLER_CODE_SHOW_CHECK_ORDER) {
                // Reached through checkPayDelay, this closes the retry loop back into checkOrder.
                checkOrder();

            } else if (msg.what == HANDLER_CODE_SHOW_CHECK_ORDER_IMMEDIATELY) {
                checkOrderImmediately();
            } else if (msg.what == HANDLER_CODE_REALNAME_QUERY) {
                GameEntry.queryRealName();
            } else if (msg.what == HANDLER_CODE_SHOW_LOGIN_VIEW) {
                Intent intent = UserActivity.createIntent(mActivity, UserPageType.LoginView);
                mActivity.startActivity(intent);
            }
        }
    }


    /**
     * Request code 17 ties this request to the matching branch in onRequestPermissionsResult.
     */
    private void getPermission(Activity activity) {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 17);
            } else {
                isDevicePermission = true;
                // If permission is already granted, the flag is set and login is entered again,
                // and it now passes the permission check.
                login();
            }
        } catch (Exception e) {
            // If the check throws, the permission is requested anyway, using the activity passed
            // in.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 17);
        }
    }


    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Install-related results are forwarded first, for every request code.
        ApkInstaller.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 17 is acted on only in forced-permission mode; otherwise the result is ignored
        // here.
        if (Utils.isForcePermission()) {
            if (requestCode == 17) {
                // 请求被中断时结果为空，按未授权处理
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToast("授权成功");
                    if (mPermissionDialog != null) {
                        mPermissionDialog.dismiss();
                        mPermissionDialog = null;
                    }
                    isDevicePermission = true;
                    login();
                } else {
                    showToast("授权失败,请点击授权");
                    // A denial shows a dialog whose grant button asks again with the same code, so
                    // this repeats until the permission is granted or the game is closed.
                    showPermissionDialog();
                }
            }
        }

    }

    private void showPermissionDialog() {
        // No dialog is needed once permission is granted, and an existing dialog is reused rather
        // than stacked.
        if (isDevicePermission) {
            return;
        }
        if (mPermissionDialog == null) {
            mPermissionDialog = new CommonDialog(mActivity, "授权", "为了更好的游戏体验，请点击授权");
            mPermissionDialog.setLeftButtonText("关闭游戏");
            mPermissionDialog.setRightButtonText("授权");
            mPermissionDialog.setOnLeftClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mYPSdkListener.onQuit(YPCode.CODE_SUCCESS, "exit");
                    mActivity.finish();
                    System.exit(0);
                }
            });
            mPermissionDialog.setOnRightClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 17);
                }
            });
            mPermissionDialog.show();
        }
    }

    /**
     * Reads mPayinfo, so callers must set it first; the two ResourceUtil lookups name the enter
     * and exit animations.
     */
    private void _startPay() {
        Intent intent = PayActivity.createIntent(mActivity, mPayinfo);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(ResourceUtil.getAnimId(mActivity, "ppa_activity_enter_anim"),
                ResourceUtil.getAnimId(mActivity, "ppa_activity_exit_anim"));
    }


    /**
     * 支付
     */
    public void pay(final Payinfo payinfo) {
        // Stored first so that the role and server checks below can read it.
        this.mPayinfo = payinfo;
        //游戏未配置角色id，则无法唤起支付
        if (TextUtils.isEmpty(mPayinfo.getRoleId())) {
            SdkCore.get().showToast("请在Payinfo设置角色id");
            return;
        }
        //游戏未配置服务器id，则无法唤起支付
        if (TextUtils.isEmpty(mPayinfo.getServerId())) {
            SdkCore.get().showToast("请在Payinfo设置服务器id");
            return;
        }

        // A local pay limit returns without launching anything.
        if(GameEntry.isPayLimited(mActivity)){
            return;
        }


        // 请求接口判断用户是否处于防沉迷限制状态，受限则弹窗，否则继续支付；请求失败时直接支付
        Map<String, Object> params = CommonParams.buildPayCheckParams(mActivity, mPayinfo.getAmount());
        ApiClient.post(mActivity, params, "", new HttpListener() {
            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // mPayinfo is set back to this call's order before launching, because the field is
                // cleared after every launch and a later pay call may have replaced it.
                mPayinfo = payinfo;
                _startPay();
                mPayinfo = null;
            }

            @Override
            public void onSucceed(int whatApi, String tag, String data) {
                JSONObject jsonObject = JSON.parseObject(data);
                int ret = jsonObject.getInteger("ret");
                // ret -4001 shows the server msg in a type 1 dialog; every other ret goes on to
                // pay.
                if (ret == -4001) {
                    AntiAddictionDialog dialog = new AntiAddictionDialog(mActivity, "防沉迷提醒", jsonObject.getString("msg"), 1,false);
                    dialog.show();
                    return;
                }
                mPayinfo = payinfo;
                _startPay();
                mPayinfo = null;
            }
        });


    }

    /**
     * The dialog and its download receiver are created once and reused; ApkInstaller's activity is
     * set only on that first call.
     */
    public void update() {
        if (updateView == null) {
            ApkInstaller.getInstance().activity = mActivity;
            updateView = new UpdateDialog(mActivity);
            updateView.registerDownloadReceiver();
        }
        updateView.show();
    }

    public RoleInfo getRole() {
        return mRoleInfo;
    }


    public void setRole(RoleInfo roleInfo) {
        this.mRoleInfo = roleInfo;

        // Rebinding the play-time service restarts timing for the new role.
        destroyTimeService(mActivity);
        createTimeService(mActivity);

        if (AccountManager.get().getUser() != null) {
            // The online state (1) is reported only for id-authenticated users.
            if (AccountManager.get().getUser().getIs_idauth() == 1) {
                RealNameReporter.reportOnlineState(mActivity, 1);
            }
        }
        isEnterServer = true;
    }

    /**
     * Ignored when no role is set.
     */
    public void updateRoleLevel(int roleLevel) {
        if (mRoleInfo != null) {
            this.mRoleInfo.setRoleLevel(roleLevel);
        }
    }


    /**
     * Posts to the handler so that a toast can be requested from any thread; mYingpaiSdkHandler
     * must already exist.
     */
    public void showToast(String tip) {
        Message message = Message.obtain();
        message.what = HANDLER_CODE_SHOW_TOAST;
        message.obj = tip;
        mYingpaiSdkHandler.sendMessage(message);
    }

    /**
     * delay is in milliseconds and is passed straight to sendMessageDelayed.
     */
    public void showToast(String tipText, int delay) {
        Message message = Message.obtain();
        message.what = HANDLER_CODE_SHOW_TOAST;
        message.obj = tipText;
        mYingpaiSdkHandler.sendMessageDelayed(message, delay);
    }


    /**
     * Same request as checkOrder, but with no 24-hour expiry and no count increase, and a network
     * failure is not retried; any retries it schedules run through checkOrder.
     */
    private void checkOrderImmediately() {
        // Order checking runs only when this config flag is on.
        if (!Utils.isUseJrtt()) {
            return;
        }
        // Each call checks only the one pending order that OrderRecorder returns.
        OrderRecorder.OrderInfo orderInfo = OrderRecorder.getInstance().getPendingOrder();
        if (orderInfo != null) {

            LogUtil.e("start request:" + orderInfo);

            Map<String, Object> orderParams = new HashMap<>();
            orderParams.put("apitype", "pay_check");
            orderParams.put("app_id", SdkCore.get().getAppInfo().getAppId());
            orderParams.put("game_order_id", orderInfo.getOrderId());
            // time is in Unix seconds; the sign is computed over the map once every other field is
            // in, so it must stay the last entry put.
            orderParams.put("time", System.currentTimeMillis() / 1000);
            orderParams.put("sign", SignUtil.sign(orderParams));
            ApiClient.postToUrl(ApiUrls.getPayCheckUrl(), orderParams, orderInfo.getOrderId(), null, new HttpListener() {
                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    LogUtil.e("检查订单失败");
                    //请求失败
                }

                @Override
                public void onSucceed(int whatApi, String orderId, String data) {
                    JSONObject jsonObject = JSON.parseObject(data);


                    // ret 0 reports success and finishes the order; ret 1 means still pending and
                    // retries; any other ret drops the order; a reply with no ret changes nothing.
                    if (jsonObject.containsKey("ret") && jsonObject.getInteger("ret") == 0) {
                        LogUtil.d("请求成功");
                        reportToJrtt(orderId);
                        OrderRecorder.getInstance().finishOrder(orderId);
                    } else if (jsonObject.containsKey("ret") && jsonObject.getInteger("ret") == 1) {
                        LogUtil.e("retry");
                        // The count is not increased here, so the delay uses the count left by
                        // earlier checkOrder calls.
                        int nextCheckTime = OrderRecorder.getInstance().getOrder(orderId).getCheckCount() - 1;
                        if (nextCheckTime > 0) {
                            checkPayDelay(60 * nextCheckTime * nextCheckTime);
                        } else {
                            checkPayDelay(60);
                        }
                    } else if (jsonObject.containsKey("ret") && jsonObject.getInteger("ret") != 0) {
                        LogUtil.e("请求失败");
                        OrderRecorder.getInstance().removeOrder(orderId);
                    }


                }
            });
        } else {
            LogUtil.d("没有要上报的订单");
        }
    }

    /**
     * Tells the game about the paid order, then forwards amount and product fields to MutilSdk;
     * the order is read from OrderRecorder, so callers run this before finishOrder.
     */
    public void reportToJrtt(String game_orderId) {

        // When the listener is unset, only the MutilSdk report is made.
        if (mYPSdkListener != null) {
            mYPSdkListener.onPay(YPCode.CODE_SUCCESS, game_orderId);
        }

        OrderRecorder.OrderInfo info = OrderRecorder.getInstance().getOrder(game_orderId);
        PayReportInfo payReportInfo = new PayReportInfo();
        payReportInfo.setMoney(info.getMoney());
        payReportInfo.setProductId(info.getProductId());
        payReportInfo.setProductName(info.getProductName());
        payReportInfo.setPayType(info.getPayType());
        payReportInfo.setProductType(info.getProductType());
        MutilSdk.get().payReport(payReportInfo);


    }

    /**
     * Checks the pending order against the pay-check endpoint and, while it stays pending,
     * schedules itself again through checkPayDelay and the handler.
     */
    public void checkOrder() {

        if (!Utils.isUseJrtt()) {
            return;
        }
        OrderRecorder.OrderInfo orderInfo = OrderRecorder.getInstance().getPendingOrder();

        if (orderInfo != null) {

            //超过24小时就取消，不再请求
            int timeDis = (int) (System.currentTimeMillis() / 1000) - orderInfo.getCreateTime();
            if (timeDis > 24 * 60 * 60) {
                OrderRecorder.getInstance().removeOrder(orderInfo.getOrderId());
                return;
            }

            LogUtil.e("start request:" + orderInfo);

            Map<String, Object> orderParams = new HashMap<>();
            orderParams.put("apitype", "pay_check");
            orderParams.put("app_id", SdkCore.get().getAppInfo().getAppId());
            orderParams.put("game_order_id", orderInfo.getOrderId());
            orderParams.put("time", System.currentTimeMillis() / 1000);
            orderParams.put("sign", SignUtil.sign(orderParams));
            // Counted before sending, so the retry delay below includes this attempt.
            OrderRecorder.getInstance().increaseCheckCount(orderInfo.getOrderId());
            ApiClient.postToUrl(ApiUrls.getPayCheckUrl(), orderParams, orderInfo.getOrderId(), null, new HttpListener() {
                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    LogUtil.e("检查订单失败");
                    // A network failure retries after 120 seconds.
                    checkPayDelay(120);
                }

                @Override
                public void onSucceed(int whatApi, String orderId, String data) {
                    JSONObject jsonObject = JSON.parseObject(data);


                    if (jsonObject.containsKey("ret") && jsonObject.getInteger("ret") == 0) {
                        LogUtil.d("请求成功");
                        reportToJrtt(orderId);
                        OrderRecorder.getInstance().finishOrder(orderId);
                    } else if (jsonObject.containsKey("ret") && jsonObject.getInteger("ret") == 1) {
                        LogUtil.e("retry");
                        // The delay grows with the square of the attempts: a count of 3 gives n =
                        // 2 and 60 * 2 * 2 = 240 seconds, while a count of 1 or less gives n <= 0
                        // and falls back to 60 seconds.
                        int nextCheckTime = OrderRecorder.getInstance().getOrder(orderId).getCheckCount() - 1;
                        if (nextCheckTime > 0) {
                            checkPayDelay(60 * nextCheckTime * nextCheckTime);
                        } else {
                            checkPayDelay(60);
                        }
                    } else if (jsonObject.containsKey("ret") && jsonObject.getInteger("ret") != 0) {
                        LogUtil.e("请求失败");
                        OrderRecorder.getInstance().removeOrder(orderId);
                    }


                }
            });
        } else {
            LogUtil.d("没有要上报的订单");
        }
    }

    /**
     * A network failure is ignored; only ret -4001 shows a type 2 dialog with the server message.
     */
    public void checkAntiAddiction() {
        Map<String, Object> params = CommonParams.buildAntiAddictionParams(mActivity);
        ApiClient.post(mActivity, params, "", new HttpListener() {
            @Override
            public void onFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onSucceed(int whatApi, String tag, String data) {
                JSONObject jsonObject = JSON.parseObject(data);
                if (jsonObject.getInteger("ret") == -4001) {
                    AntiAddictionDialog dialog = new AntiAddictionDialog(mActivity, "防沉迷提醒", jsonObject.getString("msg"),2,false);
                    dialog.show();
                }
            }
        });
    }


    /**
     * delay is in seconds and is converted to milliseconds; the message reaches checkOrder on the
     * main looper.
     */
    public void checkPayDelay(int delay) {
        Message message = Message.obtain();
        message.what = HANDLER_CODE_SHOW_CHECK_ORDER;
        mYingpaiSdkHandler.sendMessageDelayed(message, delay * 1000);
    }

    /**
     * logStart here may post the start event before the OAID callback does; isLogStart keeps it to
     * a single post.
     */
    public void initMutilSdk() {
        MutilSdk.get().initMutilSdk(mActivity);
        logStart();
    }



    /**
     * Shows with a fade, unlike addMyFloatViewToWindow, and only when isFloatViewCanuse passes.
     */
    public void showFloatView() {
        if (isFloatViewCanuse()) {
            mMyFloatView.showWithFade();
        }
    }

    public void hideFloatView() {
        if (isFloatViewCanuse()) {
            mMyFloatView.hide();
        }
    }

    /**
     * Nulling the field makes addMyFloatViewToWindow build a fresh view the next time it runs.
     */
    public void removeFloatView() {
        if (isFloatViewCanuse()) {
            mMyFloatView.remove();
            mMyFloatView = null;
        }
    }

    /**
     * Reuses an existing view; a new one starts at x 0 and half the screen height.
     */
    public void addMyFloatViewToWindow() {

        if (mMyFloatView == null) {
            mMyFloatView = new MyFloatView(mActivity, 0, SystemUtils.getScreenHeight(mActivity) / 2, null);
        }
        mMyFloatView.show();
    }

    /**
     * All three must hold: the config flag, a created view and attachment to a window; otherwise
     * show, hide and remove are skipped.
     */
    private boolean isFloatViewCanuse() {
        if (Utils.isShowFloatView() && mMyFloatView != null && mMyFloatView.isAttachedToWindow()) {
            return true;
        }

        return false;
    }


}
