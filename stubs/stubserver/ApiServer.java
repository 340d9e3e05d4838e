// Stand-in for the app's backend API: a small HTTP server that routes by path, keeps its state in memory from seed.json and computes every answer from the request and that state.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * The frame: routing, form / query / multipart parsing, the envelope, tokens, the maintenance switch, SMS codes,
 * the RSA key pair, stored files and the bank custody pages' orders. Each area registers its paths in its own class.
 */
public class ApiServer {

    /** One endpoint: returns the envelope (any JSON value) or a {@link Raw} answer. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** A non-JSON answer (page, script, file). */
    static class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** One parsed request; {@code user} is set for endpoints that need a user. */
    static class Req {
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, File> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        JSONObject user;

        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        long longP(String name, long def) {
            try {
                return Long.parseLong(p(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int role() {
            return (int) longP("userRole", 1);
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();
    static final long DAY = 24L * 3600 * 1000;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> needUser = new HashMap<>();
    final JSONObject seed;
    /** Users by mobile. */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** token -> {mobile, expire time}. */
    private final Map<String, Object[]> sessions = new HashMap<>();
    /** mobile -> {code, time sent}. */
    private final Map<String, Object[]> smsCodes = new HashMap<>();
    /** Bank custody page orders by id, and the effect each applies when its page returns. */
    final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, Runnable> orderEffects = new HashMap<>();
    final KeyPair keys;
    final File fileDir;
    private volatile String maintenance;
    private long seq = 1000;

    private ApiServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        fileDir = Files.createTempDirectory("stubserver").toFile();
        // Paths in the seed that start with /stub/ become absolute urls of this server.
        seed = (JSONObject) absolute(JSON.parseObject(new String(resource("seed.json"), StandardCharsets.UTF_8)));
        for (Object user : seed.getJSONArray("users")) {
            users.put(((JSONObject) user).getString("mobile"), (JSONObject) user);
        }
        new HomeApi(this).register();
        new PassportApi(this).register();
        new AssessmentApi(this).register();
        new PayApi(this).register();
        new HuaxiaApi(this).register();
        route("/stub/files/", false, r -> {
            File file = new File(fileDir, r.path.substring("/stub/files/".length()).replace("/", ""));
            return file.isFile() ? new Raw(200, contentType(file.getName()), Files.readAllBytes(file.toPath()))
                    : new Raw(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        });
        route("/stub/maintenance", false, r -> {
            boolean on = "1".equals(r.p("on")) || "true".equals(r.p("on"));
            setMaintenance(on ? (r.p("message").isEmpty() ? "系统维护中，请稍后再试" : r.p("message")) : null);
            return ok(maintenance);
        });
        http.createContext("/", this::dispatch);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stubserver");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub API server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdown();
        for (File file : fileDir.listFiles()) {
            file.delete();
        }
        fileDir.delete();
    }

    /** Non-null: every request answers HTTP 503 with this errorMessage; null ends the maintenance. */
    public void setMaintenance(String messageOrNull) {
        maintenance = messageOrNull;
    }

    /** The last SMS code "sent" to the mobile, or null. */
    public synchronized String lastSmsCode(String mobile) {
        Object[] sent = smsCodes.get(mobile);
        return sent == null ? null : (String) sent[0];
    }

    /** Publishes the latest app version: the version endpoint offers it to apps whose versionCode is lower. */
    public synchronized void publishVersion(int versionCode, String version, boolean force, String title, String description) {
        seed.put("appVersion", obj("versionCode", versionCode, "version", version, "force", force ? 1 : 0, "title", title,
                "description", description));
    }

    /** The company's first payment has reached the bank: its custody account (role 1) becomes active. */
    public synchronized boolean activateCompany(String mobile) {
        return HuaxiaApi.activate(this, users.get(mobile));
    }

    /** The user's photo valuation is valued from its pictures: the house's city and area (m² × 100). */
    public synchronized void valuePhotos(String mobile, long xzId, String cityCode, int houseSize) {
        AssessmentApi.valuePhotos(this, users.get(mobile), xzId, cityCode, houseSize);
    }

    void route(String path, boolean userNeeded, Handler handler) {
        routes.put(path, handler);
        needUser.put(path, userNeeded);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getPath();
            String key = routes.containsKey(r.path) ? r.path : null;
            for (String prefix : routes.keySet()) {
                if (key == null && prefix.endsWith("/") && r.path.startsWith(prefix)) {
                    key = prefix;
                }
            }
            if (maintenance != null && !"/stub/maintenance".equals(r.path)) {
                send(ex, 503, "application/json;charset=utf-8", json(env(503, maintenance, null)));
                return;
            }
            if (key == null) {
                send(ex, 404, "application/json;charset=utf-8", json(env(404, "no such path: " + r.path, null)));
                return;
            }
            parse(ex, r);
            Object answer;
            synchronized (this) {
                if (needUser.get(key)) {
                    r.user = userOf(ex.getRequestHeaders().getFirst("x-auth-token"));
                    if (r.user == null) {
                        send(ex, 401, "application/json;charset=utf-8", json(env(401, "登录状态已经过期，请重新登录", null)));
                        return;
                    }
                }
                answer = routes.get(key).handle(r);
            }
            if (answer instanceof Raw) {
                Raw raw = (Raw) answer;
                send(ex, raw.status, raw.type, raw.body);
            } else {
                if (answer instanceof JSONObject && ((JSONObject) answer).containsKey("x-auth-token")) {
                    ex.getResponseHeaders().add("x-auth-token", (String) ((JSONObject) answer).remove("x-auth-token"));
                }
                send(ex, 200, "application/json;charset=utf-8", json(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=utf-8", json(env(500, String.valueOf(e), null)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] json(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect)
                .getBytes(StandardCharsets.UTF_8);
    }

    // ---- request parsing

    private void parse(HttpExchange ex, Req r) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), r);
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits the body at the boundary; file parts are stored in the file dir, the others become parameters. */
    private void parseMultipart(byte[] body, String boundary, Req r) throws IOException {
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headerEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            int from = headerEnd + 4;
            if (name.find()) {
                if (fileName.find()) {
                    File file = new File(fileDir, nextId("f") + "-" + fileName.group(1).replaceAll("[^\\w.\\-]", "_"));
                    Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, from, next));
                    r.files.put(name.group(1), file);
                    r.fileNames.put(name.group(1), fileName.group(1));
                } else {
                    r.params.put(name.group(1), new String(body, from, next - from, StandardCharsets.UTF_8));
                }
            }
            at = next + 2;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    /** The url under which an uploaded file is served. */
    String fileUrl(File file) {
        return url() + "/stub/files/" + file.getName();
    }

    static byte[] resource(String name) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/stubserver/" + name);
        if (in == null) {
            throw new IOException("missing class path resource /stubserver/" + name);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private Object absolute(Object value) {
        if (value instanceof String && ((String) value).startsWith("/stub/")) {
            return url() + value;
        } else if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                e.setValue(absolute(e.getValue()));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, absolute(array.get(i)));
            }
        }
        return value;
    }

    // ---- envelope

    static JSONObject env(int code, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("errorCode", code);
        o.put("errorMessage", message);
        o.put("data", data);
        return o;
    }

    static JSONObject ok(Object data) {
        return env(0, "", data);
    }

    static JSONObject fail(String message) {
        return env(1, message, null);
    }

    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    static long startOfDay(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    synchronized String nextId(String prefix) {
        return prefix + (++seq);
    }

    // ---- sessions

    /** Opens a session for the user: the token goes out in the x-auth-token header (see dispatch) and in data. */
    String openSession(JSONObject user) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long expire = System.currentTimeMillis() + seed.getLongValue("tokenHours") * 3600 * 1000;
        sessions.put(token, new Object[]{user.getString("mobile"), expire});
        return token;
    }

    long sessionExpire(String token) {
        return (Long) sessions.get(token)[1];
    }

    private JSONObject userOf(String token) {
        Object[] session = token == null ? null : sessions.get(token);
        if (session == null || (Long) session[1] < System.currentTimeMillis()) {
            return null;
        }
        return users.get((String) session[0]);
    }

    // ---- SMS

    /** "Sends" a fresh 6-digit code to the mobile: kept, and printed on the console. */
    String sendSms(String mobile) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(mobile, new Object[]{code, System.currentTimeMillis()});
        System.out.println("[stub sms] " + mobile + " 验证码 " + code);
        return code;
    }

    /** True (and the code used up) when it is the last code sent to the mobile within 10 minutes. */
    boolean checkSms(String mobile, String code) {
        Object[] sent = smsCodes.get(mobile);
        boolean valid = sent != null && sent[0].equals(code) && System.currentTimeMillis() - (Long) sent[1] < 10 * 60 * 1000;
        if (valid) {
            smsCodes.remove(mobile);
        }
        return valid;
    }

    // ---- RSA

    /** The text the app encrypted with the public key (RSA/ECB/PKCS1Padding, base64), or null. */
    String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    // ---- bank custody pages

    /** Records a bank action of the user; its page url goes back to the app, its effect runs when the page returns. */
    JSONObject order(JSONObject user, String backUrlAddress, String title, Runnable effect) {
        String id = nextId("HX");
        String cmd = backUrlAddress.startsWith("cmd=") ? backUrlAddress.substring(4) : backUrlAddress;
        orders.put(id, obj("orderId", id, "cmd", cmd, "title", title, "mobile", user.getString("mobile"), "status", 3));
        orderEffects.put(id, effect);
        String page = url() + "/stub/hx/page?order=" + id;
        return obj("url", page, "urlAddress", page, "orderId", id);
    }

    /** Applies a pending order's effect once; answers the order or null. */
    JSONObject completeOrder(String id) {
        JSONObject order = orders.get(id);
        if (order != null && order.getIntValue("status") == 3) {
            order.put("status", 2);
            orderEffects.remove(id).run();
        }
        return order;
    }

    // ---- shared rules

    /** "" for a valid 18-digit ID number (date of birth and check digit), else the reason. */
    static String checkIdNumber(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return "身份证号应为18位";
        }
        SimpleDateFormat birth = new SimpleDateFormat("yyyyMMdd");
        birth.setLenient(false);
        try {
            Date date = birth.parse(id.substring(6, 14));
            if (date.after(new Date()) || date.before(birth.parse("19000101"))) {
                return "身份证号出生日期有误";
            }
        } catch (java.text.ParseException e) {
            return "身份证号出生日期有误";
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17)) ? "" : "身份证号校验位有误";
    }

    static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    static String mask(String mobile) {
        return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
    }
}
