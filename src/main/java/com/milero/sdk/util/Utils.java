/*
 * Static helpers for the SDK: input validators that show a toast through SdkCore and return false
 * on bad input, AES/CBC string and byte encryption, package and manifest meta-data lookups, and
 * flags read from the remote config map held by SdkCore. The config getters share one pattern: a
 * null AppConfigInfo gives a fixed default, then the key's value is turned into text with + "" and
 * compared. readDealId builds the channel tag from several sources in a fixed order, and getTag1
 * and getTag3 read it. isFirstStart changes stored preferences, so the order of its calls matters.
 */
package com.milero.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.bytedance.hume.readapk.HumeSDK;
import com.milero.sdk.bean.AppConfigInfo;
import com.milero.sdk.cp.SdkCore;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds no state of its own; every flag and channel value is read again on each call from SdkCore,
 * the package manager or preferences.
 */
public class Utils {

	/** 编码格式(UTF-8) */
	public static final String CODE_TYPE = "UTF-8";

	/** AES是加密方式 CBC是工作模式 PKCS5Padding是填充模式(-接口加密用) */
	public static final String CBC_PADDING = "AES/CBC/PKCS5Padding";

	/** AES 加密的key家(-接口加密用) */
	public static final String AES = "AES";

	/** SHA1PRNG (-接口加密用) */
	public static final String SHA1PRNG = "SHA1PRNG";

	/** VIPARA - 接口加密的初始化向量(-接口加密用) */
	public static final String VIPARA = "a1a1a1a1a1a1a1a1";

	/**
	 * 检查账号输入格式
	 * 
	 * @param context
	 * @param account
	 *            账号
	 * @return
	 */
	public static boolean checkAccount(Context context, String account) {
		// Only emptiness is checked, so an account or phone number of any form passes.
		if (TextUtils.isEmpty(account)) {
			SdkCore.get().showToast("请输入账号或手机号");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检查身份证号码格式
	 * 
	 * @param context
	 * @param idCardNum
	 * @return
	 */
	public static boolean checkIdCardNum(Context context, String idCardNum) {
		// Runs before the emptiness check below, so the length is logged first.
		LogUtil.dwithLine("text length = " + idCardNum.length());
		// Accepts lengths 17 or 18 only; the characters themselves are not checked.
		if (TextUtils.isEmpty(idCardNum)
				|| idCardNum.length() < 17 || idCardNum.length() > 18) {
			SdkCore.get().showToast("请输入正确的身份证号码");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检查密码格式
	 * 
	 * @param context
	 * @param password
	 * @return
	 */
	public static boolean checkPassword(Context context, String password) {
		if (TextUtils.isEmpty(password)) {
			SdkCore.get().showToast("请输入密码");
			return false;
		} else if (password.length() < 6 || password.length() > 32) {
			SdkCore.get().showToast("请输入6~32位密码");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检查手机号码格式
	 * 
	 * @param context
	 * @param phoneNumber
	 * @return
	 */
	public static boolean checkPhone(Context context, String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			SdkCore.get().showToast("请输入手机号码");
			return false;
		} else if (phoneNumber.length() != 11) {
			SdkCore.get().showToast("请输入11位的手机号");
			return false;
		} else if (!phoneNumber.startsWith("1")) {
			SdkCore.get().showToast("手机号码不符合规则");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检查验证码(只判断是否为空)
	 * 
	 * @param context
	 * @param verifyCode
	 * @return
	 */
	public static boolean checkVerifyCode(Context context, String verifyCode) {
		if (TextUtils.isEmpty(verifyCode)) {
			SdkCore.get().showToast("请输入验证码");
			return false;
		} else {
			return true;
		}

	}

	/**
	 * 检查输入真实姓名
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static boolean checkRealName(Context context, String name) {
		if (TextUtils.isEmpty(name)) {
			SdkCore.get().showToast("请输入真实姓名");
			return false;
		} else if (name.length() < 2 || name.length() > 5) {
			SdkCore.get().showToast("输入的姓名格式不对");
			return false;
		} else {
			return true;
		}

	}

	/**
	 * 安全的关闭流
	 * 
	 * @param closeable
	 */
	public static void closeCloseable(Closeable closeable) {
		try {
			// IOException from close is logged and swallowed, so callers can use this in finally
			// blocks without another try.
			if (closeable != null) {
				if (closeable instanceof Closeable) {
					closeable.close();
				}
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * AES解密
	 * 
	 * @param cryptKey
	 *            密钥(字符串)
	 * @param crypted
	 *            需要解密的内容(字符串)
	 * @return 解密后的信息
	 */
	public static String decrypt(String cryptKey, String crypted) {
		// Null or empty input is returned unchanged, and any failure (bad Base64, wrong key
		// length, padding error) returns null instead of throwing.
		if (TextUtils.isEmpty(crypted)) {
			return crypted;
		}
		byte[] cryptedBytes = null, output = null;
		try {
			cryptedBytes = Base64.decode(crypted.getBytes(CODE_TYPE),
					Base64.NO_WRAP);
			output = decrypt(cryptKey, cryptedBytes);
			// Builds the text with the platform default charset, while encrypt reads its input as
			// UTF-8.
			return new String(output);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * AES解密
	 * 
	 * @param cryptKey
	 *            密钥(字符串)
	 * @param cryptBytes
	 *            需要解密的内容(byte)
	 * @return 解密后的信息
	 */
	public static byte[] decrypt(String cryptKey, byte[] cryptBytes)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The key is the UTF-8 bytes of cryptKey as given, with no hashing, so it must be 16, 24
		// or 32 bytes or init throws InvalidKeyException.
		IvParameterSpec iv = new IvParameterSpec(VIPARA.getBytes(CODE_TYPE));
		byte[] keyBytes = cryptKey.getBytes(CODE_TYPE);
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(CBC_PADDING);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		// PKCS5 padding means the input must be a whole number of 16-byte blocks with valid
		// padding, or BadPaddingException or IllegalBlockSizeException is thrown.
		byte[] output = cipher.doFinal(cryptBytes);
		return output;
	}

	/**
	 * AES加密
	 * 
	 * @param cryptKey
	 *            密钥(字符串)
	 * @param content
	 *            需要加密的内容(字符串)
	 * @return 加密后的信息
	 */
	public static String encrypt(String cryptKey, String content) {
		// Mirrors decrypt: empty input comes back as it is, and any exception gives null. The
		// result is Base64 with NO_WRAP, so it contains no line breaks.
		if (TextUtils.isEmpty(content)) {
			return content;
		}
		byte[] contentBytes = null, cryptedBytes = null;
		try {
			contentBytes = content.getBytes(CODE_TYPE);
			cryptedBytes = encrypt(cryptKey, contentBytes);
			return new String(Base64.encode(cryptedBytes, Base64.NO_WRAP),
					CODE_TYPE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * AES加密
	 * 
	 * @param cryptKey
	 *            密钥(字符串)
	 * @param contentBytes
	 *            需要加密的内容(byte)
	 * @return 加密后的信息
	 */
	public static byte[] encrypt(String cryptKey, byte[] contentBytes)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		IvParameterSpec iv = new IvParameterSpec(VIPARA.getBytes(CODE_TYPE));
		byte[] keyBytes = cryptKey.getBytes(CODE_TYPE);
		SecretKey key = new SecretKeySpec(keyBytes, AES);
		Cipher cipher = Cipher.getInstance(CBC_PADDING);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// Output is always padded up to the next multiple of 16 bytes: 5 bytes of input give 16,
		// and 16 bytes give 32.
		byte[] cryptedBytes = cipher.doFinal(contentBytes);
		return cryptedBytes;
	}

	/**
	 * 获得AppId
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppId(Context context) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (appInfo == null) {
			// "-1" marks package info that could not be read; a missing ppa_appid key still
			// returns the text "null" through the + "".
			return "-1";
		}

		return appInfo.metaData.getString("ppa_appid") + "";
	}

	/**
	 * 获取程序logo信息
	 *
	 * @param context
	 * @return
	 */
	public static synchronized Drawable getAppLogo(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

		}
		// If the lookup above failed, applicationInfo is still null when it is passed here.
		return packageManager.getApplicationIcon(applicationInfo);
	}

	/**
	 * 获取程序名称
	 *
	 * @param context
	 * @return
	 */
	public static synchronized String getAppName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// Reads the label through the resource id; a label set only as plain text gives id 0,
			// getString throws, and the catch returns "".
			int labelRes = packageInfo.applicationInfo.labelRes;
			return context.getResources().getString(labelRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获得CPS_ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getCPSID(Context context) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (appInfo == null) {
			// Same lookup as getAppId, but for the CPS_ID meta-data key, with the same "-1" and
			// "null" results.
			return "-1";
		}

		return appInfo.metaData.getString("CPS_ID") + "";
	}

	public static AppConfigInfo getConfig() {
		return SdkCore.get().getAppInfo().getAppConfigInfo();
	}

	public static int getJRTTReportLimit() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return 0;
		}

		// Reads the map again through SdkCore rather than using configInfo; the value is parsed as
		// a decimal int, so a non-numeric value throws NumberFormatException.
		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		int limit = 0;
		if (map != null && map.containsKey("jrtt_report_money_limit")) {
			limit = Integer.parseInt(map.get("jrtt_report_money_limit") + "");
		}

		return limit;
	}

	/**
	 * 获取package名称
	 *
	 * @param context
	 * @return
	 */
	public static synchronized String getPackageName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getMetaData(Context context, String key) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Any meta-data type (int, boolean, string) is turned into text with + "", so an integer 5
		// comes back as "5"; a missing key or no meta-data gives "".
		if (appInfo != null && appInfo.metaData != null) {
			if (appInfo.metaData.get(key) != null) {
				return appInfo.metaData.get(key) + "";
			}
		}
		return "";
	}

	public static String getQQCustomerNum() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return "";
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		String num = "";
		if (map != null && map.containsKey("qq_customer")) {
			num = map.get("qq_customer") + "";
		}

		return num;
	}

	public static int getSdkType() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return 0;
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		// A null config gives 0, while a config without sdk_type gives 1; isOpenActivity tests
		// this result for 3.
		int sdkType = 1;
		if (map != null && map.containsKey("sdk_type")) {
			sdkType = Integer.parseInt(map.get("sdk_type") + "");
		}

		return sdkType;
	}

	public static String getTag1(Context ct) {
		String dealid = readDealId(ct);
		LogUtil.e("dealid = " + dealid);
		return dealid;
	}

	public static String getTag2(Context ct) {
		return SdkCore.get().getAppInfo().getAppId();
	}

	/**
	 * Returns 0 for an all-digit tag of 10 or more characters; otherwise it parses the two
	 * characters at index 5 and 6, so "abcde12xyz" gives 12.
	 */
	public static int getTag3(Context ct) {
		String dealid = readDealId(ct);
		if (dealid.length() >= 10) {
			if (isNumeric(dealid)) {
				return 0;
			}
		}

		return Integer.parseInt(dealid.substring(5, 7));
	}

	public static String getTag4(Context ct) {
		return "";
	}

	public static String getWxGZHName() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return "";
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		String name = "";
		if (map != null && map.containsKey("wx_account_name")) {
			name = map.get("wx_account_name") + "";
		}

		return name;
	}

	/**
	 * Falls back to the same fixed address when the config is null, the key is absent, or its text
	 * is empty.
	 */
	public static String getWxPayRefer() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return "http://pay.example";
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		String value = "";
		if (map != null && map.containsKey("pay_refer")) {
			if (TextUtils.isEmpty(map.get("pay_refer") + "")) {
				return "http://pay.example";
			}

			value = map.get("pay_refer") + "";
		} else {
			return "http://pay.example";
		}

		return value;
	}

	/**
	 * Hex字符串转字符串
	 *
	 * @param inHex 待转换的Hex字符串
	 * @return 转换后的字符串
	 */
	public static String hex2String(String inHex) {
		StringBuilder str = new StringBuilder();
		// Reads two hex digits at a time, each pair becoming one char of value 0–255: "4142" gives
		// "AB". A last odd digit is ignored.
		for (int i = 0; i < inHex.length() - 1; i += 2) {
			int t = Integer.parseInt(inHex.substring(i, i + 2), 16);
			str.append((char)t);
		}
		return str.toString();
	}

	public static boolean isAllowEmulatorRegister(Context ct) {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return false;
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		// Key absent or "1" lets registration through; any other value allows it only when
		// DeviceUtil.isEmulator reports false.
		if (map != null && map.containsKey("emulator_register")) {
			if ("1".equals(map.get("emulator_register") + "")) {
				return true;
			}

			return !DeviceUtil.isEmulator(ct);
		} else {
			return true;
		}
	}

	public static boolean isAllowRegister(Context ct) {
		if (isAllowEmulatorRegister(ct)) {
			return true;
		}

		return false;
	}

	/**
	 * 是否第一次启动SDK
	 *
	 * @return
	 */
	public static int isFirstStart() {
		// Returns 1 and stores 0 while the stored flag is still at its default, so only that call
		// sees 1 and later calls get 0.
		int isFirst = SharePrefUtil.getInt("key_is_firststart", 1);
		if (isFirst == 1) {
			SharePrefUtil.putInt("key_is_firststart", 0);
		}
		return isFirst;
	}

	/**
	 * Defaults to true: a null config or a missing key forces the check, and only the value "0"
	 * turns it off.
	 */
	public static boolean isForceIdauth() {
        AppConfigInfo configInfo = getConfig();

        if (configInfo == null) {
            return true;
        }

        Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

        if (map != null && map.containsKey("force_id_auth")) {
            if ("0".equals(map.get("force_id_auth") + "")) {
                return false;
            }

            return true;
        } else {
            return true;
        }
	}

	/** 是否强制请求权限 */
	public static boolean isForcePermission() {
		return false;
	}

	/**
	 * 该游戏是否完全需要实名认证
	 *
	 * @return
	 */
	public static boolean isIdauth() {
		// A null config gives true, but a config without id_auth gives false; only the value "1"
		// enables it.
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return true;
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		if (map != null && map.containsKey("id_auth")) {
			if ("1".equals(map.get("id_auth") + "")) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否是数字
	 *
	 * @param str
	 * @return true:是纯数字；false：不是纯数字
	 */
	public static boolean isNumeric(String str) {
		// The pattern uses *, so the empty string also counts as numeric; readDealId relies on
		// this when it trims the zip comment.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 是否启用开屏
	 *
	 * @param mContext
	 * @return true：启用；false：不启用
	 */
	public static boolean isOpenActivity(Context mContext) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (appInfo == null) {
			return false;
		}

		// True only when package info could be read and getSdkType returns 3.
		if (getSdkType() == 3) {
			return true;
		}

		return false;

	}

	public static boolean isQuickRegisterValid() {
		return true;
	}

	/**
	 * A null config shows the view, while a config without recommend_game hides it; only "1" shows
	 * it then.
	 */
	public static boolean isShowFloatView() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return true;
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		if (map != null && map.containsKey("recommend_game")) {
			if ("1".equals(map.get("recommend_game") + "")) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Unlike isShowFloatView, a null config gives false here.
	 */
	public static boolean isShowFloatViewCustomer() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return false;
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		if (map != null && map.containsKey("floatview_customer")) {
			if ("1".equals(map.get("floatview_customer") + "")) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * A null config gives true; with a config, only pay_id_auth equal to "1" gives true.
	 */
	public static boolean isShowIdauthOnPay() {
		AppConfigInfo configInfo = getConfig();

		if (configInfo == null) {
			return true;
		}

		Map map = SdkCore.get().getAppInfo().getAppConfigInfo().getConfig();

		if (map != null && map.containsKey("pay_id_auth")) {
			if ("1".equals(map.get("pay_id_auth") + "")) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	public static boolean isUseJrtt() {
		return true;
	}

	/**
	 * wifi是否可连接
	 *
	 * @param context
	 * @return
	 */
	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mWiFiNetworkInfo != null) {
			// True only when the active network is connected and is of the wifi type; a connected
			// mobile network gives false.
			return mWiFiNetworkInfo.isConnected()
					&& mWiFiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return false;
	}

	/**
	 * 手机号码掩饰转化
	 *
	 * @param phoneNum
	 * @return
	 */
	public static String makePhoneNum(String phoneNum) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < phoneNum.length(); i++) {
			// Masks indices 3 through 7 and keeps the rest, so "13812345678" becomes
			// "138xxxxx678"; input of any length is masked in the same way.
			if (i > 2 && i < 8) {
				builder.append("x");
			} else {
				builder.append(phoneNum.charAt(i));
			}
		}
		return builder.toString();
	}

	/**
	 * 读取渠道标记
	 *
	 * @param ct
	 * @return
	 */
	public static String readDealId(Context ct) {
		// Any platform id other than "0" skips every other source: app id "123" and platform "7"
		// give "12307000", with a one-digit id padded to two.
		if (!"0".equals(SdkCore.get().mPlatformBaseSdk.getPlatformId())) {
			String platformTemp = SdkCore.get().mPlatformBaseSdk.getPlatformId();

			if (SdkCore.get().mPlatformBaseSdk.getPlatformId().length() == 1) {
				platformTemp = "0" + SdkCore.get().mPlatformBaseSdk.getPlatformId();
			}

			return SdkCore.get().getAppInfo().getAppId() + platformTemp + "000";
		}

		ApplicationInfo ai = ct.getApplicationInfo();
		ZipFile zipfile = null;
		String dealid = "";
		try {
			dealid = readDealIdFromJrtt(ct);
			// The HumeSDK channel is used only if it is 10 or 12 characters and all digits;
			// otherwise the APK's zip comment is tried next.
			if (dealid != null && (dealid.length() == 10 || dealid.length() == 12) && isNumeric(dealid)) {
				return dealid;
			}

			// 从APK的zip注释中读取渠道号
			zipfile = new ZipFile(ai.sourceDir);
			String zipcomment = zipfile.getComment();
			if (zipcomment != null) {
				String read = "";

				// Takes the first 12 characters of the comment, trimmed, and if they are not all
				// digits takes the first 10; if those fail too, read stays "". A short comment
				// such as "12345" passes at once, because min() caps the length.
				dealid = zipcomment.substring(0, Math.min(12, zipcomment.length())).trim();
				if (!isNumeric(dealid)) {
					dealid = zipcomment.substring(0, Math.min(10, zipcomment.length())).trim();
					if (isNumeric(dealid)) {
						read = dealid;
					}
				} else {
					read = dealid;
				}
				LogUtil.e("read = " + read);
				// When the comment is null this step is skipped, so dealid keeps the channel value
				// from above, even when that value failed the format check.
				dealid = read;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (TextUtils.isEmpty(dealid)) {
			dealid = getMetaData(ct, "sdk_tag");
			if (!TextUtils.isEmpty(dealid)) {
				// Drops the first three characters of the sdk_tag meta-data value: "ab_4001"
				// becomes "4001".
				dealid = dealid.substring(3);
				LogUtil.e("read meta = " + dealid);
			}
		}

		String umengDealid = SdkCore.get().getAppInfo().getChannelId();
		String mDealid = "00";
		// When the channel id is empty or "0", "00" is used, so the last fallback is app id + "00"
		// + "000".
		if (!TextUtils.isEmpty(umengDealid) && !"0".equals(umengDealid)) {
			mDealid = umengDealid;
		}
		if (TextUtils.isEmpty(dealid)) {
			return SdkCore.get().getAppInfo().getAppId() + mDealid + "000";
		}

		return dealid;
	}

	public static String readDealIdFromJrtt(Context act) {
		// Whatever HumeSDK.getChannel returns, null included, is passed on as it is; readDealId
		// does the null check.
		String id = HumeSDK.getChannel(act);
		LogUtil.e("read jrtt dealid:" + id);

		return id;
	}

	/**
	 * 字符串转Hex字符串
	 *
	 * @param str 待转换的ASCII字符串
	 * @return Hex字符串
	 */
	public static String str2HexStr(String str) {
		char[] chars = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		// Uses the platform default charset, while encrypt uses UTF-8.
		byte[] bs = str.getBytes();
		int bit;
		for (int i = 0; i < bs.length; i++) {
			// The 0x0f0 mask clears the sign bits of negative bytes, so each byte gives two
			// uppercase digits: 'A' (0x41) gives "41" and -1 gives "FF".
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(chars[bit]);
			bit = bs[i] & 0x0f;
			sb.append(chars[bit]);
		}
		return sb.toString().trim();
	}

}
