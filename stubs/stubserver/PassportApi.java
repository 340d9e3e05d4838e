// Stand-in for the app's backend API: public keys, login, register, SMS codes, password changes, real-name check and the user's profile.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static stubserver.ApiServer.fail;
import static stubserver.ApiServer.obj;
import static stubserver.ApiServer.ok;

class PassportApi {
    private final ApiServer s;

    PassportApi(ApiServer server) {
        s = server;
    }

    void register() {
        s.route("/app/ajax/passport/pubsign", false, r -> ok(s.publicKey()));
        s.route("/cauth/ajax/common/pubKey", false, r -> ok(s.publicKey()));
        s.route("/app/ajax/passport/login", false, this::login);
        s.route("/app/ajax/passport/register", false, this::registerUser);
        s.route("/app/safeCenter/sendSms", false, this::sendSms);
        s.route("/app/ajax/passport/pwd/update", true, this::updateC);
        s.route("/cauth/ajax/changePwd/VerifyAndUpdate", true, this::updateB);
        s.route("/app/ajax/account/secret/id5", true, this::id5);
        s.route("/app/ajax/account/secret/profile", true, this::profile);
    }

    /** mobile, password (RSA-encrypted with the pubsign key). */
    private Object login(ApiServer.Req r) {
        JSONObject user = s.users.get(r.p("mobile"));
        String password = s.decrypt(r.p("password"));
        if (password == null) {
            return fail("密码解密失败，请重试");
        }
        if (user == null || !password.equals(user.getString("password"))) {
            return fail("手机号或密码错误");
        }
        return signIn(user);
    }

    /** mobile, smsCode (sent by /app/safeCenter/sendSms), password (encrypted): creates the user and signs in. */
    private Object registerUser(ApiServer.Req r) {
        String mobile = r.p("mobile");
        String password = s.decrypt(r.p("password"));
        if (!ApiServer.isMobile(mobile)) {
            return fail("请输入正确的手机号");
        } else if (s.users.containsKey(mobile)) {
            return fail("该手机号已注册");
        } else if (!s.checkSms(mobile, r.p("smsCode"))) {
            return fail("验证码错误或已过期");
        } else if (password == null) {
            return fail("密码解密失败，请重试");
        } else if (password.length() < 8 || password.length() > 20 || password.contains(" ")) {
            return fail("密码应为8-20位字母、数字或英文符号");
        }
        long id = 10001;
        for (JSONObject u : s.users.values()) {
            id = Math.max(id, u.getLongValue("id") + 1);
        }
        JSONObject user = obj("id", id, "mobile", mobile, "password", password, "type", "C", "nickName", "",
                "sex", 1, "id5Status", 0);
        s.users.put(mobile, user);
        return signIn(user);
    }

    /**
     * The session of a signed-in user: data carries the User fields, the token goes out in the x-auth-token header
     * too. A C user's token is {@code token}; a B user's is {@code cauthToken} with {@code accountId}.
     */
    private JSONObject signIn(JSONObject user) {
        String token = s.openSession(user);
        boolean portalB = "B".equals(user.getString("type"));
        JSONObject data = obj("id", user.getLongValue("id"), "name", user.getString("mobile"),
                "phoneNumber", Long.parseLong(user.getString("mobile")), "nickName", user.getString("nickName"),
                "token", portalB ? "" : token, "cauthToken", portalB ? token : "", "accountId", portalB ? "B" + user.getString("id") : "",
                "loginTime", System.currentTimeMillis(), "expireTime", s.sessionExpire(token), "sex", user.getIntValue("sex"));
        data.putAll(userInfo(user));
        JSONObject answer = ok(data);
        answer.put("x-auth-token", token);
        return answer;
    }

    /** A fresh code for the mobile; success text and wait time at the top level (SMSHelper reads them there). */
    private Object sendSms(ApiServer.Req r) {
        String mobile = r.p("mobile");
        if (!ApiServer.isMobile(mobile)) {
            return fail("请输入正确的手机号");
        }
        s.sendSms(mobile);
        int wait = s.seed.getIntValue("smsWaitSeconds");
        JSONObject answer = ok(obj("needWaitTime", wait));
        answer.put("message", "验证码已发送至" + ApiServer.mask(mobile));
        answer.put("needWaitTime", wait);
        return answer;
    }

    /** C portal: oldpassword, newpassword, confirmpassword (encrypted); the outcome is data.code / data.message. */
    private Object updateC(ApiServer.Req r) {
        String old = s.decrypt(r.p("oldpassword"));
        String fresh = s.decrypt(r.p("newpassword"));
        String confirm = s.decrypt(r.p("confirmpassword"));
        if (old == null || fresh == null || confirm == null) {
            return fail("密码解密失败，请重试");
        }
        String problem = passwordProblem(r.user, old, fresh);
        if (problem == null && !fresh.equals(confirm)) {
            problem = "两次输入的新密码不一致";
        }
        if (problem != null) {
            return ok(obj("code", 1, "message", problem));
        }
        r.user.put("password", fresh);
        return ok(obj("code", 0, "message", "密码修改成功"));
    }

    /** B portal: oldPass, newPass (encrypted); a refusal is a non-zero errorCode. */
    private Object updateB(ApiServer.Req r) {
        String old = s.decrypt(r.p("oldPass"));
        String fresh = s.decrypt(r.p("newPass"));
        if (old == null || fresh == null) {
            return fail("密码解密失败，请重试");
        }
        String problem = passwordProblem(r.user, old, fresh);
        if (problem != null) {
            return fail(problem);
        }
        r.user.put("password", fresh);
        return ok(obj("message", "密码修改成功"));
    }

    private static String passwordProblem(JSONObject user, String old, String fresh) {
        if (!old.equals(user.getString("password"))) {
            return "原密码错误";
        } else if (fresh.length() < 8 || fresh.length() > 20 || fresh.contains(" ")) {
            return "新密码应为8-20位字母、数字或英文符号";
        } else if (fresh.equals(old)) {
            return "新密码不能与原密码相同";
        }
        return null;
    }

    /** realName, cardId: a valid ID number not held by another user, matching the name where the ID registry knows it. */
    private Object id5(ApiServer.Req r) {
        String name = r.p("realName");
        String cardId = r.p("cardId").toUpperCase();
        String problem = ApiServer.checkIdNumber(cardId);
        if (r.user.getIntValue("id5Status") != 0) {
            return fail("您已完成实名认证");
        } else if (name.isEmpty()) {
            return fail("请输入真实姓名");
        } else if (!problem.isEmpty()) {
            return fail(problem);
        }
        for (JSONObject u : s.users.values()) {
            if (u != r.user && cardId.equals(u.getString("cardId"))) {
                return fail("该身份证号已被其他账户认证");
            }
        }
        for (Object i : s.seed.getJSONArray("identities")) {
            JSONObject identity = (JSONObject) i;
            if (cardId.equals(identity.getString("cardId")) && !name.equals(identity.getString("name"))) {
                return fail("姓名与身份证号不一致");
            }
        }
        realName(r.user, name, cardId);
        return ok(userInfo(r.user));
    }

    /** Marks the user real-named as a person; sex follows from the ID's 17th digit (odd: 1). */
    static void realName(JSONObject user, String name, String cardId) {
        user.put("id5Status", 1);
        user.put("realName", name);
        user.put("cardId", cardId.toUpperCase());
        user.put("sex", (cardId.charAt(16) - '0') % 2 == 1 ? 1 : 2);
    }

    static JSONObject userInfo(JSONObject user) {
        return obj("id5Status", user.getIntValue("id5Status"), "realName", user.getString("realName"),
                "cardId", user.getString("cardId"), "sex", user.getIntValue("sex"), "companyName", user.getString("companyName"),
                "companyCertNo", user.getString("companyCertNo"), "companyCertType", user.getString("companyCertType"));
    }

    /** userInfo and the balances of the user's open custody accounts. */
    private Object profile(ApiServer.Req r) {
        JSONArray accounts = new JSONArray();
        JSONObject all = r.user.getJSONObject("accounts");
        if (all != null) {
            for (String role : all.keySet()) {
                accounts.add(obj("userRole", Integer.parseInt(role), "currentBalanceBorrower", all.getJSONObject(role).getLongValue("balance")));
            }
        }
        return ok(obj("userInfo", userInfo(r.user), "accountInfos", accounts));
    }
}
