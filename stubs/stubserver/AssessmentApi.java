// Stand-in for the app's backend API: house valuation by form or by photos, the user's valuations and their details.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static stubserver.ApiServer.fail;
import static stubserver.ApiServer.obj;
import static stubserver.ApiServer.ok;

class AssessmentApi {
    static final int PROCESSING = 1;
    static final int SUCCESS = 2;
    static final int FAILED = 3;

    private final ApiServer s;

    AssessmentApi(ApiServer server) {
        s = server;
    }

    void register() {
        for (JSONObject user : s.users.values()) {
            for (Object v : HomeApi.array(user, "valuations")) {
                JSONObject valuation = (JSONObject) v;
                valuation.put("createTime", System.currentTimeMillis() - valuation.getLongValue("daysAgo") * ApiServer.DAY);
                if (!valuation.getBooleanValue("photo")) {
                    value(valuation);
                }
            }
        }
        s.route("/app/ajax/account/xz/cities", false, r -> {
            JSONArray cities = new JSONArray();
            for (Object c : s.seed.getJSONArray("cities")) {
                JSONObject city = (JSONObject) c;
                cities.add(obj("code", city.getString("code"), "isZxs", city.getIntValue("isZxs"), "name", city.getString("name")));
            }
            return ok(obj("cities", cities));
        });
        s.route("/app/ajax/account/xz/formQuery", true, this::formQuery);
        s.route("/app/ajax/account/xz/upload", true, this::upload);
        s.route("/app/ajax/account/xz/list", true, this::list);
        s.route("/app/ajax/account/xz/detail", true, this::detail);
    }

    /** The back office has read a photo valuation's pictures: the city and area (m² × 100) they show value it. */
    static void valuePhotos(ApiServer s, JSONObject user, long xzId, String cityCode, int houseSize) {
        for (Object o : HomeApi.array(user, "valuations")) {
            JSONObject v = (JSONObject) o;
            if (v.getLongValue("xzId") == xzId && v.getBooleanValue("photo")) {
                v.put("cityCode", cityCode);
                v.put("houseSize", houseSize);
                new AssessmentApi(s).value(v);
            }
        }
    }

    private JSONObject city(String code) {
        for (Object c : s.seed.getJSONArray("cities")) {
            if (((JSONObject) c).getString("code").equals(code)) {
                return (JSONObject) c;
            }
        }
        return null;
    }

    /**
     * Values a house from its city's unit price (cents per m²) and its area (hundredths of m²); the reference
     * (lending) price is a share of the total. A city without a price fails with a reason.
     */
    private void value(JSONObject v) {
        JSONObject city = city(v.getString("cityCode"));
        long unitPrice = city == null ? 0 : city.getLongValue("unitPrice");
        if (unitPrice <= 0) {
            v.put("status", FAILED);
            v.put("failReason", "该城市暂未开通估值服务");
            unitPrice = 0;
        } else {
            v.put("status", SUCCESS);
        }
        long all = unitPrice * v.getLongValue("houseSize") / 100;
        v.put("perPrice", unitPrice);
        v.put("allPrice", all);
        v.put("referPrice", BigDecimal.valueOf(all).multiply(s.seed.getJSONObject("valuation").getBigDecimal("referRate")).longValue());
    }

    /** houseLocationValue, locationInfo, buildingNumber, buildingFloor, buildingAllFloor, houseSize (m² × 100), finishTime. */
    private Object formQuery(ApiServer.Req r) {
        JSONObject city = city(r.p("houseLocationValue"));
        BigDecimal size;
        int allFloor;
        int year;
        try {
            size = new BigDecimal(r.p("houseSize"));
            allFloor = Integer.parseInt(r.p("buildingAllFloor"));
            year = Integer.parseInt(r.p("finishTime"));
        } catch (NumberFormatException e) {
            return fail("请填写完整的房屋信息");
        }
        if (city == null) {
            return fail("请选择所在城市");
        } else if (r.p("locationInfo").isEmpty() || r.p("buildingNumber").isEmpty() || r.p("buildingFloor").isEmpty()) {
            return fail("请填写完整的房屋信息");
        } else if (size.signum() <= 0 || allFloor <= 0) {
            return fail("面积和总楼层应大于0");
        } else if (year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR)) {
            return fail("竣工年份不符合规范");
        }
        JSONObject v = newValuation(r.user);
        v.put("cityCode", city.getString("code"));
        v.put("locationInfo", city.getString("name") + " " + r.p("locationInfo"));
        v.put("buildingNumber", r.p("buildingNumber"));
        v.put("buildingFloor", r.p("buildingFloor"));
        v.put("buildingAllFloor", allFloor);
        v.put("houseSize", size.intValue());
        v.put("finishTime", String.valueOf(year));
        value(v);
        return ok(obj("xzId", v.getLongValue("xzId"), "status", v.getIntValue("status")));
    }

    private JSONObject newValuation(JSONObject user) {
        long id = 1;
        for (JSONObject u : s.users.values()) {
            for (Object o : HomeApi.array(u, "valuations")) {
                id = Math.max(id, ((JSONObject) o).getLongValue("xzId") + 1);
            }
        }
        JSONObject v = obj("xzId", id, "createTime", System.currentTimeMillis(), "status", PROCESSING);
        HomeApi.array(user, "valuations").add(v);
        return v;
    }

    /** Multipart file + queryId: "" starts a photo valuation (processing), a known queryId adds to it. */
    private Object upload(ApiServer.Req r) {
        File file = r.files.get("file");
        if (file == null) {
            return fail("请选择图片");
        }
        JSONObject v = null;
        if (r.p("queryId").isEmpty()) {
            v = newValuation(r.user);
            v.put("photo", true);
            v.put("queryId", s.nextId("Q"));
            v.put("locationInfo", "照片询值");
        } else {
            for (Object o : HomeApi.array(r.user, "valuations")) {
                if (r.p("queryId").equals(((JSONObject) o).getString("queryId"))) {
                    v = (JSONObject) o;
                }
            }
            if (v == null) {
                return fail("询值编号不存在");
            }
        }
        HomeApi.array(v, "photos").add(s.fileUrl(file));
        return ok(obj("queryId", v.getString("queryId"), "imageUrl", s.fileUrl(file), "count", v.getJSONArray("photos").size()));
    }

    /** curPage (from 0), pageNum (page size), status: the user's valuations of that status, newest first. */
    private Object list(ApiServer.Req r) {
        int page = (int) r.longP("curPage", 0);
        int size = (int) r.longP("pageNum", 10);
        int status = (int) r.longP("status", SUCCESS);
        List<JSONObject> matching = new ArrayList<>();
        for (Object o : HomeApi.array(r.user, "valuations")) {
            if (((JSONObject) o).getIntValue("status") == status) {
                matching.add((JSONObject) o);
            }
        }
        matching.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
        JSONArray out = new JSONArray();
        for (int i = page * size; i >= 0 && i < matching.size() && i < (page + 1) * size; i++) {
            JSONObject v = view(matching.get(i));
            v.put("xzId", matching.get(i).getLongValue("xzId"));
            v.put("createTime", ApiServer.format("yyyy-MM-dd", matching.get(i).getLongValue("createTime")));
            v.remove("xzStatus");
            out.add(v);
        }
        return ok(obj("list", out, "total", matching.size()));
    }

    private Object detail(ApiServer.Req r) {
        for (Object o : HomeApi.array(r.user, "valuations")) {
            if (((JSONObject) o).getLongValue("xzId") == r.longP("id", -1)) {
                return ok(obj("vo", view((JSONObject) o)));
            }
        }
        return fail("估值记录不存在");
    }

    private JSONObject view(JSONObject v) {
        return obj("xzStatus", v.getIntValue("status"), "locationInfo", v.getString("locationInfo"),
                "buildingNumber", str(v, "buildingNumber"), "buildingFloor", str(v, "buildingFloor"),
                "buildingAllFloor", v.getIntValue("buildingAllFloor"), "houseSize", v.getIntValue("houseSize"),
                "finishTime", str(v, "finishTime"), "perPrice", v.getLongValue("perPrice"), "allPrice", v.getLongValue("allPrice"),
                "referPrice", v.getLongValue("referPrice"), "warnTxt", s.seed.getJSONObject("valuation").getString("warnTxt"),
                "failReason", v.getString("failReason"));
    }

    private static String str(JSONObject o, String key) {
        String value = o.getString(key);
        return value == null ? "" : value;
    }
}
