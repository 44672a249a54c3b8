// Stand-in for the SDK's server: a small in-memory HTTP server on 127.0.0.1 for tests and local runs.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the SDK's signed form POSTs by "apitype", plus the cashier and red packet pages.
 * All state lives in memory; request handling is serialized on this object.
 */
public class StandInServer {

    /** What the "config" call returns; a test may change entries. */
    public final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** The popup list the "notice" call returns. */
    public final List<Map<String, String>> notices = new CopyOnWriteArrayList<>();
    /** Every API form received, in order. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Daily play time allowed to minors, in seconds. */
    public int minorSecondsPerDay = 3600;
    /** The update package served at /app.apk: random bytes made at start-up. */
    public final byte[] updatePackage = new byte[50000];

    private final int port;
    private final String appId;
    private final String appKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Boolean> orders = new HashMap<>();
    private int nextUserId = 10001;
    private int nextOrderId = 100001;
    private HttpServer server;
    private ExecutorService pool;

    private static class Account {
        String userId, name, password, sessionId, phone = "", realName, idNumber;
        int played;
        LocalDate playedDay;
    }

    public StandInServer(int port, String appId, String appKey) {
        this.port = port;
        this.appId = appId;
        this.appKey = appKey;
        config.put("recommend_game", "1");
        config.put("id_auth", "1");
        config.put("force_id_auth", "1");
        config.put("pay_id_auth", "0");
        config.put("floatview_customer", "1");
        config.put("qq_customer", "800123456");
        config.put("wx_account_name", "示例公众号");
        config.put("jrtt_report_money_limit", "0");
        config.put("pay_refer", "http://pay.example.test");
        config.put("red_packet", "1");
        config.put("special_channel", "0");
        Map<String, String> notice = new LinkedHashMap<>();
        notice.put("game_id", "0");
        notice.put("title", "公告");
        notice.put("content", "欢迎来到游戏");
        notices.add(notice);
        random.nextBytes(updatePackage);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last sms code sent to that phone, or null. */
    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    /**
     * No request in this stub marks an order paid, so a test calls this to flip one to paid, which
     * pay_check then answers with ret 0.
     */
    public synchronized void markPaid(String orderId) {
        orders.put(orderId, true);
    }

    public synchronized boolean hasOrder(String orderId) {
        return orders.containsKey(orderId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/cashier")) {
                cashier(ex, query);
            } else if ("GET".equals(ex.getRequestMethod()) && path.equals("/redpacket")) {
                redPacket(ex, query);
            } else if ("GET".equals(ex.getRequestMethod()) && path.equals("/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", updatePackage);
            } else if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), true);
                received.add(form);
                Object reply;
                synchronized (this) {
                    reply = api(form);
                }
                send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply));
            } else {
                send(ex, 404, "text/html; charset=utf-8", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/html; charset=utf-8", "error");
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> api(Map<String, String> f) {
        if (!appId.equals(f.get("app_id")) || !signOk(f)) {
            return fail(-100, "签名错误");
        }
        String type = String.valueOf(f.get("apitype"));
        String phone = f.get("phone");
        Account acc;
        switch (type) {
            case "config":
                synchronized (config) {
                    return ok(new LinkedHashMap<>(config));
                }
            case "notice":
                return ok(Collections.singletonMap("popup", new ArrayList<>(notices)));
            case "event":
            case "online_state":
                return ok(null);
            case "send_code":
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return fail(-1, "手机号错误");
                }
                String codeType = f.get("type");
                if ("register".equals(codeType) && (byPhone(phone) != null || accounts.containsKey(phone))) {
                    return fail(-1, "手机号已注册");
                }
                if (("reset_passwd".equals(codeType) || "unbind_phone".equals(codeType)) && byPhone(phone) == null) {
                    return fail(-1, "手机号未绑定");
                }
                // No text message is sent in this stub: the code is only kept in codes and
                // lastCodes and printed, so a test reads it back through lastCode.
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone + "|" + codeType, code);
                lastCodes.put(phone, code);
                System.out.println("[sms] " + phone + " " + codeType + " " + code);
                return ok(null);
            case "register":
                if (accounts.containsKey(f.get("user_name"))) {
                    return fail(-1, "账号已存在");
                }
                acc = newAccount(f.get("user_name"), f.get("password"));
                return ok(Collections.singletonMap("user_id", acc.userId));
            case "phone_register":
                if (!codeOk(phone, "register", f)) {
                    return fail(-1, "验证码错误");
                }
                if (accounts.containsKey(phone) || byPhone(phone) != null) {
                    return fail(-1, "手机号已注册");
                }
                acc = newAccount(phone, f.get("password"));
                acc.phone = phone;
                return ok(Collections.singletonMap("user_id", acc.userId));
            case "login":
                acc = accounts.get(f.get("user_name"));
                if (acc == null) {
                    acc = byPhone(f.get("user_name"));
                }
                if (acc == null || !acc.password.equals(f.get("password"))) {
                    return fail(-1, "账号或密码错误");
                }
                return loginReply(acc);
            case "reset_passwd":
                if (!codeOk(phone, "reset_passwd", f)) {
                    return fail(-1, "验证码错误");
                }
                acc = byPhone(phone);
                if (acc == null) {
                    return fail(-1, "手机号未绑定");
                }
                acc.password = f.get("password");
                return ok(null);
            case "bind_phone":
                if (!codeOk(phone, "bind_phone", f)) {
                    return fail(-1, "验证码错误");
                }
                acc = accounts.get(f.get("user_name"));
                if (acc == null) {
                    return fail(-1, "账号不存在");
                }
                acc.phone = phone;
                return ok(Collections.singletonMap("data", phone));
            case "unbind_phone":
                if (!codeOk(phone, "unbind_phone", f)) {
                    return fail(-1, "验证码错误");
                }
                acc = accounts.get(f.get("user_name"));
                if (acc == null || !phone.equals(acc.phone)) {
                    return fail(-1, "手机号未绑定");
                }
                acc.phone = "";
                return ok(null);
            case "id_auth_v2":
                String idNumber = f.get("id_number");
                if (idNumber == null || !idNumber.matches("\\d{17}[\\dX]")) {
                    return fail(-1, "身份证号码错误");
                }
                acc = byId(f.get("user_id"));
                if (acc == null) {
                    return fail(-1, "用户不存在");
                }
                acc.realName = f.get("real_name");
                acc.idNumber = idNumber;
                return ok(null);
            case "anti_addiction":
                return isMinor(byId(f.get("user_id"))) ? fail(-4001, "您是未成年人，仅可在规定时间内游戏") : ok(null);
            case "pay_limit":
                if (isMinor(byId(f.get("user_id"))) && Double.parseDouble(f.get("money")) > 50) {
                    return fail(-4001, "未成年人单次充值不得超过50元");
                }
                return ok(null);
            case "play_time":
                return playTime(byId(f.get("user_id")), Integer.parseInt(f.get("seconds")));
            case "pay_check":
                Boolean paid = orders.get(f.get("game_order_id"));
                if (paid == null) {
                    return fail(-1, "订单不存在");
                }
                return paid ? ok(null) : fail(1, "未支付");
            default:
                if (type.endsWith("_login")) {
                    String name = f.get("channel_id") + "_" + f.get("uid");
                    acc = accounts.get(name);
                    if (acc == null) {
                        acc = newAccount(name, "");
                    }
                    return loginReply(acc);
                }
                if (type.endsWith("_create_order")) {
                    return createOrder(f);
                }
                return fail(-1, "未知接口");
        }
    }

    /** Stores the new order and the game's own order id as unpaid. */
    private Map<String, Object> createOrder(Map<String, String> f) {
        String orderId = "YP" + nextOrderId++;
        orders.put(orderId, false);
        orders.put(f.get("app_order_id"), false);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_id", orderId);
        data.put("extend", Collections.singletonMap("app_order_id", f.get("app_order_id")));
        Map<String, Object> reply = ok(data);
        reply.put("request_id", f.get("request_id"));
        return reply;
    }

    private Map<String, Object> playTime(Account acc, int seconds) {
        Map<String, Object> data = new LinkedHashMap<>();
        if (!isMinor(acc)) {
            data.put("adult", 1);
            data.put("remain", -1);
            data.put("msg", "");
            return ok(data);
        }
        LocalDate today = LocalDate.now();
        if (!today.equals(acc.playedDay)) {
            acc.playedDay = today;
            acc.played = 0;
        }
        acc.played += seconds;
        int remain = minorSecondsPerDay - acc.played;
        data.put("adult", 0);
        data.put("remain", remain);
        data.put("msg", remain <= 0 ? "您今日游戏时间已用完" : "您今日剩余游戏时间" + remain / 60 + "分钟");
        return ok(data);
    }

    private void cashier(HttpExchange ex, String query) throws IOException {
        Map<String, String> q = parse(query, true);
        if (!String.valueOf(config.get("pay_refer")).equals(ex.getRequestHeaders().getFirst("Referer"))) {
            send(ex, 403, "text/html; charset=utf-8", "forbidden");
            return;
        }
        if (!appId.equals(q.get("app_id")) || q.get("user_id") == null || q.get("app_order_id") == null
                || q.get("money") == null || !signOk(q)) {
            send(ex, 403, "text/html; charset=utf-8", "签名错误");
            return;
        }
        synchronized (this) {
            orders.put(q.get("app_order_id"), false);
        }
        send(ex, 200, "text/html; charset=utf-8", page("收银台", "订单号：" + esc(q.get("app_order_id"))
                + "<br>商品：" + esc(q.get("product_name")) + "<br>金额：" + esc(q.get("money")) + "元"));
    }

    /** The page signs role_name and server_name URL-encoded, so the raw query values are checked too. */
    private void redPacket(HttpExchange ex, String query) throws IOException {
        Map<String, String> q = parse(query, true);
        if (!appId.equals(q.get("app_id")) || !(signOk(parse(query, false)) || signOk(q))) {
            send(ex, 403, "text/html; charset=utf-8", "签名错误");
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", page("活动奖励", "角色：" + esc(q.get("role_name"))));
    }

    private Account newAccount(String name, String password) {
        Account acc = new Account();
        acc.userId = String.valueOf(nextUserId++);
        acc.name = name;
        acc.password = password;
        acc.sessionId = hex(16);
        accounts.put(name, acc);
        return acc;
    }

    private Map<String, Object> loginReply(Account acc) {
        acc.sessionId = hex(16);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", acc.userId);
        data.put("user_name", acc.name);
        data.put("session_id", acc.sessionId);
        data.put("is_idauth", acc.idNumber == null ? 0 : 1);
        data.put("is_bindphone", acc.phone.isEmpty() ? 0 : 1);
        data.put("user_phone", acc.phone);
        return ok(data);
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (!a.phone.isEmpty() && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    private Account byId(String userId) {
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId)) {
                return a;
            }
        }
        return null;
    }

    private boolean codeOk(String phone, String type, Map<String, String> f) {
        String code = codes.get(phone + "|" + type);
        return code != null && code.equals(f.get("code"));
    }

    /** Under 18 today by the birth date in the stored id number; no id number is not a minor. */
    private static boolean isMinor(Account acc) {
        if (acc == null || acc.idNumber == null) {
            return false;
        }
        try {
            LocalDate birth = LocalDate.parse(acc.idNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.plusYears(18).isAfter(LocalDate.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean signOk(Map<String, String> f) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(f).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return md5(sb.append(appKey).toString()).equals(f.get("sign"));
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ret", 0);
        reply.put("msg", "ok");
        if (data != null) {
            reply.put("data", data);
        }
        return reply;
    }

    private static Map<String, Object> fail(int ret, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ret", ret);
        reply.put("msg", msg);
        return reply;
    }

    /** Splits a form or query string; values are URL-decoded (UTF-8) when decode is set. */
    private static Map<String, String> parse(String s, boolean decode) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), decode ? URLDecoder.decode(v, "UTF-8") : v);
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + body + "</p></body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18765, "1001", "demo_app_key_1001");
        s.start();
        System.out.println("Stand-in server on " + s.getBaseUrl());
        Thread.currentThread().join();
    }
}
