// Stand-in for the app's backend API: home data, messages and announcements, the version check and download, the chat token, the demo page's endpoints and the fee calculator's options and script.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static stubserver.ApiServer.fail;
import static stubserver.ApiServer.obj;
import static stubserver.ApiServer.ok;

class HomeApi {
    private final ApiServer s;

    HomeApi(ApiServer server) {
        s = server;
    }

    void register() {
        long now = System.currentTimeMillis();
        for (JSONObject user : s.users.values()) {
            for (Object m : array(user, "messages")) {
                JSONObject message = (JSONObject) m;
                message.put("receiveTime", now - message.getLongValue("minutesAgo") * 60000);
            }
        }
        s.route("/app/ajax/home/button", false, r -> ok(s.seed.getJSONArray("guideButtons")));
        s.route("/app/ajax/home/banner", false, r -> ok(s.seed.getJSONArray("banners")));
        s.route("/app/ajax/home/recommendProduct", false, r -> ok(s.seed.getJSONArray("recommendProducts")));
        s.route("/element/fydnotice/index.json", false, r -> notices());
        s.route("/notice/index.json", false, r -> notices());
        s.route("/app/ajax/mystainfo/hasunread", true, this::hasUnread);
        s.route("/app/ajax/mystainfo/list", true, this::messages);
        s.route("/app/ajax/mystainfo/read", true, this::read);
        s.route("/app/ajax/home/version", false, this::version);
        s.route("/stub/version", false, r -> {
            s.publishVersion((int) r.longP("versionCode", 0), r.p("version"), "1".equals(r.p("force")), r.p("title"), r.p("description"));
            return ok(s.seed.get("appVersion"));
        });
        s.route("/stub/download/", false, r -> new ApiServer.Raw(200, "application/vnd.android.package-archive", ApiServer.resource("app-update.apk")));
        s.route("/app/ajax/easemob/token", true, this::chatToken);
        s.route("/app/1.7/bid/homelist", false, r -> homeList());
        s.route("/fjj/ajax/image/upload", false, this::imageUpload);
        s.route("/app/ajax/loan/common/repay", false, r -> ok(options()));
        s.route("/app/static/static/esposeJs/calculator.js", false,
                r -> new ApiServer.Raw(200, "application/javascript;charset=utf-8", ApiServer.resource("calculator.js")));
        s.route("/stub/img/", false, this::image);
    }

    static JSONArray array(JSONObject o, String key) {
        JSONArray a = o.getJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            o.put(key, a);
        }
        return a;
    }

    /** Announcements, newest first, as a bare array [{title, time, link}]. */
    private JSONArray notices() {
        List<Object> list = new ArrayList<>(s.seed.getJSONArray("notices"));
        list.sort((a, b) -> ((JSONObject) a).getIntValue("daysAgo") - ((JSONObject) b).getIntValue("daysAgo"));
        JSONArray out = new JSONArray();
        for (Object o : list) {
            JSONObject n = (JSONObject) o;
            long time = System.currentTimeMillis() - n.getLongValue("daysAgo") * ApiServer.DAY;
            out.add(obj("title", n.getString("title"), "time", ApiServer.format("yyyy-MM-dd", time), "link", n.getString("link")));
        }
        return out;
    }

    /** Unread messages newer than msgId (the largest id the app has seen). */
    private Object hasUnread(ApiServer.Req r) {
        long seen = r.longP("msgId", 0);
        long unread = 0;
        for (Object m : array(r.user, "messages")) {
            JSONObject message = (JSONObject) m;
            if (message.getIntValue("status") == 0 && message.getLongValue("id") > seen) {
                unread++;
            }
        }
        return ok(obj("msgUnRead", unread));
    }

    /** Page pageno (from 0) of the user's messages, newest first; status 0 means all, else that status only. */
    private Object messages(ApiServer.Req r) {
        int page = (int) r.longP("pageno", 0);
        int status = (int) r.longP("status", 0);
        int size = s.seed.getIntValue("pageSize");
        List<Object> list = new ArrayList<>();
        for (Object m : array(r.user, "messages")) {
            if (status == 0 || ((JSONObject) m).getIntValue("status") == status) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("id"), ((JSONObject) a).getLongValue("id")));
        JSONArray out = new JSONArray();
        for (int i = page * size; i >= 0 && i < list.size() && i < (page + 1) * size; i++) {
            JSONObject m = (JSONObject) list.get(i);
            out.add(obj("id", m.getLongValue("id"), "status", m.getIntValue("status"), "msgTitle", m.getString("msgTitle"),
                    "msgContent", m.getString("msgContent"), "receiveTime", m.getLongValue("receiveTime"), "url", m.getString("url"),
                    "estatePriceId", m.getLongValue("estatePriceId"), "appSkipUrlConfiguration", m.get("appSkipUrlConfiguration")));
        }
        return ok(out);
    }

    private Object read(ApiServer.Req r) {
        for (Object m : array(r.user, "messages")) {
            JSONObject message = (JSONObject) m;
            if (message.getString("id").equals(r.p("id"))) {
                message.put("status", (int) r.longP("status", 1));
                return ok(obj("id", message.getLongValue("id"), "status", message.getIntValue("status")));
            }
        }
        return fail("消息不存在");
    }

    /** Compares the app's versionCode with the published version (none published: the app's own is the latest). */
    private Object version(ApiServer.Req r) {
        JSONObject latest = s.seed.getJSONObject("appVersion");
        boolean newer = latest != null && latest.getIntValue("versionCode") > r.longP("versionCode", 0);
        if (!newer) {
            return ok(obj("newVersion", false, "force", 0, "version", r.p("version"), "title", "", "description", "", "downloadUrl", ""));
        }
        String version = latest.getString("version");
        return ok(obj("newVersion", true, "force", latest.getIntValue("force"), "version", version,
                "title", latest.getString("title"), "description", latest.getString("description"),
                "downloadUrl", s.url() + "/stub/download/app-" + version + ".apk"));
    }

    /** The customer-service chat login of the user (kept once made). */
    private Object chatToken(ApiServer.Req r) {
        if (r.user.getString("chatToken") == null) {
            r.user.put("chatToken", s.nextId("im") + Long.toHexString(ApiServer.RANDOM.nextLong()));
        }
        return ok(obj("username", "u" + r.user.getString("id"), "token", r.user.getString("chatToken")));
    }

    /** The demo's categories with their bids; each bid's percent and status text follow from its amounts. */
    private Object homeList() {
        for (Object c : s.seed.getJSONArray("homelist")) {
            for (Object b : array((JSONObject) c, "bidListItems")) {
                JSONObject bid = (JSONObject) b;
                long amount = bid.getLongValue("amount");
                long remaining = bid.getLongValue("remainingAmounts");
                bid.put("percent", amount == 0 ? 0 : (int) ((amount - remaining) * 100 / amount));
                bid.put("canBidAmount", remaining);
                bid.put("status", remaining > 0 ? 1 : 2);
                bid.put("statusText", remaining > 0 ? "立即投资" : "已满标");
            }
        }
        return ok(s.seed.getJSONArray("homelist"));
    }

    private Object imageUpload(ApiServer.Req r) {
        File file = r.files.get("img");
        if (file == null) {
            return fail("请选择图片");
        }
        return ok(obj("loanId", r.p("loanId"), "fileName", r.fileNames.get("img"), "size", file.length(), "url", s.fileUrl(file)));
    }

    /**
     * The calculator's option tree, flattened: products (parentCode ""), their periods, repayment methods and
     * mortgage types, each child's parentCode being its parent's codeValue; zhSpell of a mortgage type is its
     * monthly rate.
     */
    private JSONArray options() {
        JSONArray notes = new JSONArray();
        for (Object p : s.seed.getJSONArray("repayOptions")) {
            JSONObject product = (JSONObject) p;
            String pv = product.getString("code");
            note(notes, "", product.getString("name"), pv, pv, "");
            for (Object d : product.getJSONArray("periods")) {
                JSONObject period = (JSONObject) d;
                String dv = pv + "-" + period.getString("months");
                note(notes, pv, period.getString("name"), period.getString("months"), dv, "");
                for (Object m : product.getJSONArray("methods")) {
                    JSONObject method = (JSONObject) m;
                    String mv = dv + "-" + method.getString("code");
                    note(notes, dv, method.getString("name"), method.getString("code"), mv, "");
                    for (Object t : product.getJSONArray("mortgages")) {
                        JSONObject type = (JSONObject) t;
                        note(notes, mv, type.getString("name"), type.getString("code"), mv + "-" + type.getString("code"),
                                type.getString("monthRate"));
                    }
                }
            }
        }
        return notes;
    }

    private static void note(JSONArray notes, String parent, String name, String name2, String value, String zhSpell) {
        notes.add(obj("parentCode", parent, "codeName", name, "codeName2", name2, "codeValue", value, "zhSpell", zhSpell,
                "sn", notes.size() + 1));
    }

    /** /stub/img/<rrggbb>.png: a 96x96 PNG of that colour (home art, bank logos). */
    private Object image(ApiServer.Req r) throws Exception {
        String name = r.path.substring("/stub/img/".length()).replace(".png", "");
        int rgb = Integer.parseInt(name.matches("[0-9a-fA-F]{6}") ? name : "888888", 16);
        int size = 96;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            rows.write(0);
            for (int x = 0; x < size; x++) {
                rows.write(rgb >> 16);
                rows.write(rgb >> 8);
                rows.write(rgb);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
        deflater.write(rows.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new ApiServer.Raw(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
