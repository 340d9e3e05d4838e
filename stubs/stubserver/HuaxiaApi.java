// Stand-in for the app's backend API: the bank custody account (opening, balances, cards, withdrawal, authorization, custody phone, pay password, licence OCR) and the plain pages that stand in for the bank's own.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import static stubserver.ApiServer.DAY;
import static stubserver.ApiServer.env;
import static stubserver.ApiServer.fail;
import static stubserver.ApiServer.obj;
import static stubserver.ApiServer.ok;

class HuaxiaApi {
    private final ApiServer s;

    HuaxiaApi(ApiServer server) {
        s = server;
    }

    void register() {
        long now = System.currentTimeMillis();
        for (JSONObject user : s.users.values()) {
            JSONObject accounts = user.getJSONObject("accounts");
            if (accounts != null) {
                for (String role : accounts.keySet()) {
                    JSONObject a = accounts.getJSONObject(role);
                    a.put("authEnd", a.containsKey("authEndInDays") ? endOfDay(now + a.getLongValue("authEndInDays") * DAY) : 0L);
                }
            }
        }
        s.route("/app/ajax/hx/accout/order/status", true, this::orderStatus);
        s.route("/app/ajax/account/secret/detail", true, this::detail);
        s.route("/app/ajax/hx/accout/bankcard/list", true, r -> ok(account(r.user, r.role()) == null ? new JSONArray() : HomeApi.array(account(r.user, r.role()), "cards")));
        s.route("/app/ajax/hx/accout/bankcard/add", true, this::addCard);
        s.route("/app/ajax/account/transact/withdraw/info", true, this::withdrawInfo);
        s.route("/app/ajax/account/transact/withdraw", true, this::withdraw);
        s.route("/app/ajax/hx/accout/firstpay/info", true, this::firstPay);
        s.route("/app/ajax/hx/accout/open/config", false, this::openConfig);
        s.route("/app/ajax/hx/accout/open", true, this::openPersonal);
        s.route("/app/ajax/hx/accout/enterprise/open", true, this::openCompany);
        s.route("/app/ajax/hx/accout/mobile/old/smssend", true, r -> oldPhone(r, false));
        s.route("/app/ajax/hx/accout/mobile/old/check", true, r -> oldPhone(r, true));
        s.route("/app/ajax/hx/accout/mobile/new/smssend", true, this::newPhoneSms);
        s.route("/app/ajax/hx/accout/mobile/change", true, this::changePhone);
        s.route("/app/ajax/hx/accout/reset/pwd", true, this::resetPassword);
        s.route("/app/ajax/account/auth/info", true, this::authInfo);
        s.route("/app/ajax/account/auth/modify", true, this::authModify);
        s.route("/app/ajax/hx/accout/ocr/config", true, this::ocr);
        s.route("/stub/hx/page", false, this::page);
        s.route("/stub/hx/done", false, r -> {
            JSONObject order = s.completeOrder(r.p("order"));
            return order == null ? fail("订单不存在") : ok(obj("orderId", order.get("orderId"), "cmd", order.get("cmd"), "status", order.get("status")));
        });
    }

    static JSONObject account(JSONObject user, int role) {
        JSONObject accounts = user.getJSONObject("accounts");
        return accounts == null ? null : accounts.getJSONObject(String.valueOf(role));
    }

    static JSONObject card(JSONObject account, long id) {
        for (Object c : HomeApi.array(account, "cards")) {
            if (((JSONObject) c).getLongValue("bankCardPrimaryId") == id) {
                return (JSONObject) c;
            }
        }
        return null;
    }

    private static long endOfDay(long millis) {
        return ApiServer.startOfDay(millis) + DAY - 1000;
    }

    private static long blocked(JSONObject account) {
        long sum = 0;
        for (Object b : HomeApi.array(account, "blocks")) {
            sum += ((JSONObject) b).getLongValue("amount");
        }
        return sum;
    }

    private JSONObject noAccount() {
        return fail("您尚未开通存管账户");
    }

    private Object orderStatus(ApiServer.Req r) {
        JSONObject order = s.orders.get(r.p("orderId"));
        if (order == null || !order.getString("mobile").equals(r.user.getString("mobile"))) {
            return ok(obj("status", 99));
        }
        return ok(obj("orderId", order.get("orderId"), "cmd", order.get("cmd"), "status", order.get("status")));
    }

    /** userRole: balances (total = available + frozen), custody phone and authorization of the account. */
    private Object detail(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        }
        long balance = a.getLongValue("balance");
        return ok(obj("balanceBorrower", balance + blocked(a), "blockedBalanceBorrower", blocked(a), "currentBalanceBorrower", balance,
                "companyHxAccountActivationStatus", a.getIntValue("activation"), "hxMobile", ApiServer.mask(a.getString("hxMobile")),
                "isAuthorized", a.getBooleanValue("authorized"), "payFeeAndRepayAuthAmt", Integer.parseInt(a.getString("authAmt")),
                "payFeeAndRepayAuthEndDate", a.getLongValue("authEnd") == 0 ? "" : ApiServer.format("yyyy.MM.dd", a.getLongValue("authEnd"))));
    }

    /** userRole: once the bank page returns, a card of the next bank in the seed list is bound to the account. */
    private Object addCard(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        }
        return ok(s.order(r.user, r.p("backUrlAddress"), "绑定银行卡", () -> {
            JSONArray banks = s.seed.getJSONObject("hx").getJSONArray("banks");
            JSONObject bank = banks.getJSONObject(HomeApi.array(a, "cards").size() % banks.size());
            String number = String.format("62%017d", Math.abs(ApiServer.RANDOM.nextLong() % 100000000000000000L));
            a.getJSONArray("cards").add(newCard(s, bank.getString("bankName"), bank.getString("logoUrl"), number, a.getString("hxMobile")));
        }));
    }

    private static JSONObject newCard(ApiServer s, String bankName, String logoUrl, String number, String mobile) {
        long id = 1;
        for (JSONObject u : s.users.values()) {
            JSONObject accounts = u.getJSONObject("accounts");
            for (Object a : accounts == null ? new JSONArray() : accounts.values()) {
                for (Object c : HomeApi.array((JSONObject) a, "cards")) {
                    id = Math.max(id, ((JSONObject) c).getLongValue("bankCardPrimaryId") + 1);
                }
            }
        }
        return obj("bankCardPrimaryId", id, "cardId", number, "bankName", bankName, "cardMobile", mobile, "logoUrl", logoUrl);
    }

    /** userRole: the default card, the fee and the available balance (the app withdraws all of it). */
    private Object withdrawInfo(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        }
        JSONArray cards = HomeApi.array(a, "cards");
        JSONObject card = cards.isEmpty() ? obj("bankCardPrimaryId", 0L, "cardId", "", "bankName", "", "logoUrl", null) : cards.getJSONObject(0);
        return ok(obj("logoUrl", card.get("logoUrl"), "charge", s.seed.getJSONObject("hx").getLongValue("withdrawFee"),
                "currentBalanceBorrower", a.getLongValue("balance"), "bankCardPrimaryId", card.get("bankCardPrimaryId"),
                "cardId", card.get("cardId"), "bankName", card.get("bankName")));
    }

    /** amount (what reaches the card) + charge (the fee) leave the balance when the bank page returns; 165: changed. */
    private Object withdraw(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        }
        long amount = r.longP("amount", 0);
        long charge = r.longP("charge", -1);
        JSONObject card = card(a, r.longP("bankCardPrimaryId", 0));
        if (card == null) {
            return fail("请选择银行卡");
        } else if (charge != s.seed.getJSONObject("hx").getLongValue("withdrawFee") || amount + charge > a.getLongValue("balance")) {
            return env(165, "可用余额或手续费已变化，请重新确认", null);
        } else if (amount < 100) {
            return fail("实际到账金额最低1元");
        }
        return ok(s.order(r.user, r.p("backUrlAddress"), "取现 " + String.format("%.2f", amount / 100.0) + " 元到" + card.getString("bankName"), () -> {
            if (a.getLongValue("balance") >= amount + charge) {
                a.put("balance", a.getLongValue("balance") - amount - charge);
                PayApi.record(a, "取现", "-", amount);
                PayApi.record(a, "取现手续费", "-", charge);
            }
        }));
    }

    /** The transfer that activates a company's account (see ApiServer.activateCompany). */
    private Object firstPay(ApiServer.Req r) {
        JSONObject a = account(r.user, 1);
        if (a == null || r.user.getIntValue("id5Status") != 2) {
            return fail("仅已开户的企业用户需要激活");
        }
        JSONObject pay = s.seed.getJSONObject("hx").getJSONObject("firstPay");
        String message = a.getIntValue("activation") == 1 ? "账户已激活"
                : "请使用企业对公账户向以下账户转账" + String.format("%.2f", pay.getLongValue("transAmt") / 100.0) + "元完成激活，转账附言：JH" + r.user.getString("id");
        return ok(obj("dealMsg", message, "accountNo", pay.getString("accountNo"), "openBk", pay.getString("openBk"),
                "transAmt", pay.getLongValue("transAmt")));
    }

    /** The first payment arrived: the account is active, the amount is credited and the paying company account is its card. */
    static boolean activate(ApiServer s, JSONObject user) {
        JSONObject a = user == null ? null : account(user, 1);
        if (a == null || a.getIntValue("activation") == 1) {
            return false;
        }
        long amount = s.seed.getJSONObject("hx").getJSONObject("firstPay").getLongValue("transAmt");
        JSONObject bank = s.seed.getJSONObject("hx").getJSONArray("banks").getJSONObject(0);
        a.put("activation", 1);
        a.put("balance", a.getLongValue("balance") + amount);
        PayApi.record(a, "激活转账", "+", amount);
        String number = String.format("11%014d", Math.abs(ApiServer.RANDOM.nextLong() % 100000000000000L));
        HomeApi.array(a, "cards").add(newCard(s, bank.getString("bankName") + "(对公)", bank.getString("logoUrl"), number, a.getString("hxMobile")));
        return true;
    }

    /** tUserType 1 (person) or 8 (company): the authorization amount (cents) and end date offered; company licence types. */
    private Object openConfig(ApiServer.Req r) {
        JSONObject config = s.seed.getJSONObject("hx").getJSONObject("openConfig").getJSONObject(r.p("tUserType"));
        if (config == null) {
            return fail("不支持的用户类型");
        }
        JSONObject data = obj("authAmt", config.getLongValue("authAmtWan") * 1000000L,
                "authEndDate", endOfDay(System.currentTimeMillis() + config.getLongValue("authDays") * DAY));
        if ("8".equals(r.p("tUserType"))) {
            data.put("companyCertTypeList", s.seed.getJSONObject("hx").getJSONArray("companyCertTypes"));
        }
        return ok(data);
    }

    /** Checks the authorization sent with an opening; null when acceptable. */
    private static String authProblem(ApiServer.Req r) {
        long amount = r.longP("payFeeAndRepayAuthAmt", 0);
        if ("1".equals(r.p("agree")) && (amount <= 0 || amount % 1000000 != 0 || r.longP("payFeeAndRepayAuthEndDate", 0) < System.currentTimeMillis())) {
            return "授权信息有误，请刷新后重试";
        }
        return null;
    }

    private boolean idTaken(JSONObject user, String cardId) {
        for (JSONObject u : s.users.values()) {
            if (u != user && cardId.equalsIgnoreCase(u.getString("cardId"))) {
                return true;
            }
        }
        return false;
    }

    /** The borrower account (role 1) opened with the authorization the user agreed to. */
    private static Runnable opening(ApiServer.Req r, JSONObject user, int activation) {
        boolean agreed = "1".equals(r.p("agree"));
        long amount = r.longP("payFeeAndRepayAuthAmt", 0);
        long end = r.longP("payFeeAndRepayAuthEndDate", 0);
        return () -> {
            JSONObject accounts = user.getJSONObject("accounts");
            if (accounts == null) {
                accounts = new JSONObject();
                user.put("accounts", accounts);
            }
            accounts.put("1", obj("balance", 0L, "hxMobile", user.getString("mobile"), "authorized", agreed,
                    "authAmt", agreed ? String.valueOf(amount / 1000000) : "0", "authEnd", agreed ? end : 0L, "activation", activation,
                    "cards", new JSONArray(), "transactions", new JSONArray(), "blocks", new JSONArray()));
        };
    }

    /** agree, payFeeAndRepayAuthAmt (cents), payFeeAndRepayAuthEndDate (ms); userName and certNo when not real-named. */
    private Object openPersonal(ApiServer.Req r) {
        JSONObject user = r.user;
        String name = r.p("userName");
        String certNo = r.p("certNo").toUpperCase();
        int id5 = user.getIntValue("id5Status");
        if (account(user, 1) != null) {
            return fail("存管账户已开通");
        } else if (id5 == 2) {
            return fail("企业用户请开通企业存管账户");
        } else if (authProblem(r) != null) {
            return fail(authProblem(r));
        } else if (id5 == 0 && name.isEmpty()) {
            return fail("请输入真实姓名");
        } else if (id5 == 0 && !ApiServer.checkIdNumber(certNo).isEmpty()) {
            return fail(ApiServer.checkIdNumber(certNo));
        } else if (id5 == 0 && idTaken(user, certNo)) {
            return fail("该身份证号已被其他账户使用");
        }
        Runnable open = opening(r, user, 1);
        return ok(s.order(user, r.p("backUrlAddress"), "开通个人存管账户", () -> {
            if (user.getIntValue("id5Status") == 0) {
                PassportApi.realName(user, name, certNo);
            }
            open.run();
        }));
    }

    /** As openPersonal, with the company: userName, certType, certNo, legalName, legalCertNo; the account awaits activation. */
    private Object openCompany(ApiServer.Req r) {
        JSONObject user = r.user;
        int id5 = user.getIntValue("id5Status");
        String certType = r.p("certType");
        String certNo = r.p("certNo").toUpperCase();
        String legalCertNo = r.p("legalCertNo").toUpperCase();
        String typeName = null;
        for (Object t : s.seed.getJSONObject("hx").getJSONArray("companyCertTypes")) {
            if (((JSONObject) t).getString("typeCode").equals(certType)) {
                typeName = ((JSONObject) t).getString("typeValue");
            }
        }
        if (account(user, 1) != null) {
            return fail("存管账户已开通");
        } else if (id5 == 1) {
            return fail("个人用户请开通个人存管账户");
        } else if (authProblem(r) != null) {
            return fail(authProblem(r));
        } else if (id5 == 0 && (r.p("userName").isEmpty() || r.p("legalName").isEmpty() || typeName == null || certNo.isEmpty())) {
            return fail("请填写完整的企业信息");
        } else if (id5 == 0 && "统一社会信用代码".equals(typeName) && !certNo.matches("[0-9A-Z]{18}")) {
            return fail("请检查统一社会信用代码是否18位");
        } else if (id5 == 0 && !ApiServer.checkIdNumber(legalCertNo).isEmpty()) {
            return fail("法人" + ApiServer.checkIdNumber(legalCertNo));
        }
        Runnable open = opening(r, user, 0);
        return ok(s.order(user, r.p("backUrlAddress"), "开通企业存管账户", () -> {
            if (user.getIntValue("id5Status") == 0) {
                PassportApi.realName(user, r.p("legalName"), legalCertNo);
                user.put("id5Status", 2);
                user.put("companyName", r.p("userName"));
                user.put("companyCertNo", certNo);
                user.put("companyCertType", certType);
            }
            open.run();
        }));
    }

    /** realname, idCard (the account holder's): sends a code to the custody phone; check = true verifies smsCode. */
    private Object oldPhone(ApiServer.Req r, boolean check) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        } else if (!r.p("realname").equals(r.user.getString("realName")) || !r.p("idCard").equalsIgnoreCase(r.user.getString("cardId"))) {
            return fail("姓名或身份证号与存管账户不一致");
        } else if (!check) {
            s.sendSms(a.getString("hxMobile"));
            return ok(obj("needWaitTime", s.seed.getIntValue("smsWaitSeconds"), "mobile", ApiServer.mask(a.getString("hxMobile"))));
        } else if (!s.checkSms(a.getString("hxMobile"), r.p("smsCode"))) {
            return fail("验证码错误或已过期");
        }
        a.put("oldPhoneChecked", System.currentTimeMillis());
        return ok(obj("checked", true));
    }

    private static boolean oldPhoneChecked(JSONObject a) {
        return System.currentTimeMillis() - a.getLongValue("oldPhoneChecked") < 30 * 60 * 1000;
    }

    /** mobile: after the old phone was checked, sends a code to the new number. */
    private Object newPhoneSms(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        String mobile = r.p("mobile");
        if (a == null) {
            return noAccount();
        } else if (!oldPhoneChecked(a)) {
            return fail("请先验证原手机号");
        } else if (!ApiServer.isMobile(mobile)) {
            return fail("请输入正确的手机号");
        } else if (mobile.equals(a.getString("hxMobile"))) {
            return fail("新手机号不能与原手机号相同");
        }
        s.sendSms(mobile);
        return ok(obj("needWaitTime", s.seed.getIntValue("smsWaitSeconds")));
    }

    /** mobile, smsCode: the custody phone becomes the new number when the bank page returns. */
    private Object changePhone(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        String mobile = r.p("mobile");
        if (a == null) {
            return noAccount();
        } else if (!oldPhoneChecked(a)) {
            return fail("请先验证原手机号");
        } else if (!s.checkSms(mobile, r.p("smsCode"))) {
            return fail("验证码错误或已过期");
        }
        return ok(s.order(r.user, r.p("backUrlAddress"), "更换存管手机号为 " + mobile, () -> {
            a.put("hxMobile", mobile);
            a.remove("oldPhoneChecked");
        }));
    }

    /** idCard (the holder's): the pay password is reset on the bank page. */
    private Object resetPassword(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        } else if (!r.p("idCard").equalsIgnoreCase(r.user.getString("cardId"))) {
            return fail("身份证号与存管账户不一致");
        }
        return ok(s.order(r.user, r.p("backUrlAddress"), "重置存管交易密码", () -> { }));
    }

    /** The earliest end date an authorization may have: the last unpaid term of the user's loans, at least tomorrow. */
    private static long deadline(JSONObject user) {
        long deadline = ApiServer.startOfDay(System.currentTimeMillis()) + DAY;
        for (Object l : HomeApi.array(user, "loans")) {
            for (Object t : ((JSONObject) l).getJSONArray("terms")) {
                if (!((JSONObject) t).getBooleanValue("paid")) {
                    deadline = Math.max(deadline, ApiServer.startOfDay(((JSONObject) t).getLongValue("repayDate")));
                }
            }
        }
        return deadline;
    }

    /** Authorization can be switched off only when no loan term is left to pay. */
    private static boolean canShutDown(JSONObject user) {
        return deadline(user) == ApiServer.startOfDay(System.currentTimeMillis()) + DAY;
    }

    private Object authInfo(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        }
        JSONArray allowed = new JSONArray();
        for (Object key : s.seed.getJSONObject("hx").getJSONArray("allowedAmt")) {
            allowed.add(obj("key", key, "value", key + "万"));
        }
        long end = a.getLongValue("authEnd");
        return ok(obj("authorized", a.getBooleanValue("authorized"), "payFeeAndRepayAuthAmt", a.getString("authAmt"),
                "payFeeAndRepayAuthEndDate", end == 0 ? deadline(r.user) : end, "canShutDownAuthorization", canShutDown(r.user),
                "authorizeDeadline", deadline(r.user), "allowedAmt", allowed));
    }

    /** payFeeAndRepayAuth, payFeeAndRepayAuthAmt (万, from allowedAmt), payFeeAndRepayAuthEndDateStr (y.M.d, not before the deadline). */
    private Object authModify(ApiServer.Req r) {
        JSONObject a = account(r.user, r.role());
        if (a == null) {
            return noAccount();
        }
        boolean on = "true".equals(r.p("payFeeAndRepayAuth"));
        String amount = r.p("payFeeAndRepayAuthAmt");
        long end;
        try {
            SimpleDateFormat format = new SimpleDateFormat("y.M.d");
            format.setLenient(false);
            end = endOfDay(format.parse(r.p("payFeeAndRepayAuthEndDateStr")).getTime());
        } catch (ParseException e) {
            return fail("请选择授权截止日期");
        }
        if (!on && !canShutDown(r.user)) {
            return fail("您有待还借款，暂不能关闭授权");
        } else if (on && !s.seed.getJSONObject("hx").getJSONArray("allowedAmt").contains(amount)) {
            return fail("请选择授权金额");
        } else if (on && end < deadline(r.user)) {
            return fail("授权截止日期不能早于" + ApiServer.format("yyyy.MM.dd", deadline(r.user)));
        }
        return ok(s.order(r.user, r.p("backUrlAddress"), on ? "缴费及还款授权 " + amount + "万" : "关闭缴费及还款授权", () -> {
            a.put("authorized", on);
            if (on) {
                a.put("authAmt", amount);
                a.put("authEnd", end);
            }
        }));
    }

    /** Multipart image + type: stores the picture; the OCR is not rebuilt, so no fields are read from it. */
    private Object ocr(ApiServer.Req r) {
        File file = r.files.get("image");
        if (file == null) {
            return fail("请选择图片");
        } else if (!"companyCardImage".equals(r.p("type")) && !"personCardImage".equals(r.p("type"))) {
            return fail("图片类型有误");
        }
        return ok(obj("type", r.p("type"), "imageUrl", s.fileUrl(file)));
    }

    /** The plain page standing in for the bank's: confirming GETs /stub/hx/done, then returns through the JS bridge. */
    private Object page(ApiServer.Req r) {
        JSONObject order = s.orders.get(r.p("order"));
        String body;
        if (order == null) {
            body = "<p>订单不存在</p>";
        } else {
            String id = order.getString("orderId");
            String callback = "{\"params\":{\"cmd\":\"" + order.getString("cmd") + "\"}}";
            body = "<h3>银行存管</h3><p>" + order.getString("title") + "</p><p>订单号：" + id + "</p>"
                    + (order.getIntValue("status") == 3 ? "<button id=\"confirm\" onclick=\"confirmOrder()\">确认</button>" : "<p>已完成</p>")
                    + "<script>function confirmOrder(){var x=new XMLHttpRequest();x.open('GET','/stub/hx/done?order=" + id + "',true);"
                    + "x.onload=function(){if(window.android&&window.android.hxCallback){window.android.hxCallback('" + callback + "');}"
                    + "else{document.getElementById('confirm').outerHTML='<p>已完成</p>';}};x.send();}</script>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>银行存管</title></head><body>" + body + "</body></html>";
        return new ApiServer.Raw(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
