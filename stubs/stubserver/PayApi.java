// Stand-in for the app's backend API: the user's loans and repayment schedules, repaying from the balance, recharging through the bank page, and the custody account's transactions.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static stubserver.ApiServer.env;
import static stubserver.ApiServer.fail;
import static stubserver.ApiServer.obj;
import static stubserver.ApiServer.ok;

class PayApi {
    static final int RECHARGE_PROCESSING = 155;
    static final int REPAY_FAILED = 160;
    static final int REPAY_SUCCESS = 173;

    private final ApiServer s;
    /** Recharges by charge number: {mobile, status}. */
    private final Map<String, JSONObject> charges = new HashMap<>();

    PayApi(ApiServer server) {
        s = server;
    }

    void register() {
        long now = System.currentTimeMillis();
        for (JSONObject user : s.users.values()) {
            for (Object l : HomeApi.array(user, "loans")) {
                schedule((JSONObject) l);
            }
            JSONObject accounts = user.getJSONObject("accounts");
            for (String role : accounts == null ? new TreeSet<String>() : accounts.keySet()) {
                for (String list : new String[]{"transactions", "blocks"}) {
                    for (Object t : HomeApi.array(accounts.getJSONObject(role), list)) {
                        ((JSONObject) t).put("time", now - ((JSONObject) t).getLongValue("daysAgo") * ApiServer.DAY);
                    }
                }
            }
        }
        s.route("/app/ajax/loan/repay/list", true, this::loans);
        s.route("/app/ajax/loan/repay/edit", true, this::edit);
        s.route("/app/ajax/loan/repay", true, this::repay);
        s.route("/app/ajax/loan/recharge", true, this::recharge);
        s.route("/app/ajax/loan/repay/result", true, this::result);
        s.route("/app/ajax/account/transact/list", true, r -> records(r, "transactions"));
        s.route("/app/ajax/account/transact/block/list", true, r -> records(r, "blocks"));
    }

    /**
     * Builds a loan's terms from amount (cents), periods, yearRate, mode (1 equal instalments, 2 equal principal) and
     * feeRate (platform fee per term, of the amount); it started monthsAgo months ago, its first paidTerms are paid.
     */
    private static void schedule(JSONObject loan) {
        long amount = loan.getLongValue("amount");
        int n = loan.getIntValue("periods");
        double rate = loan.getDoubleValue("yearRate") / 12;
        long fee = Math.round(amount * loan.getDoubleValue("feeRate"));
        double f = Math.pow(1 + rate, n);
        long instalment = rate == 0 ? amount / n : Math.round(amount * rate * f / (f - 1));
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(ApiServer.startOfDay(System.currentTimeMillis()) + 10 * 3600 * 1000);
        date.add(Calendar.MONTH, -loan.getIntValue("monthsAgo"));
        JSONArray terms = new JSONArray();
        long remaining = amount;
        for (int k = 1; k <= n; k++) {
            long interest = Math.round(remaining * rate);
            long principal = k == n ? remaining : loan.getIntValue("mode") == 2 ? amount / n : instalment - interest;
            remaining -= principal;
            date.add(Calendar.MONTH, 1);
            terms.add(obj("term", k, "principal", principal, "interest", interest, "platformFee", fee,
                    "repayDate", date.getTimeInMillis(), "paid", k <= loan.getIntValue("paidTerms")));
        }
        loan.put("terms", terms);
    }

    /** A term as the app reads it: status 0 due, 1 paid, 2 overdue (with days and a daily fine on the principal). */
    private JSONObject termView(JSONObject t) {
        long today = ApiServer.startOfDay(System.currentTimeMillis());
        long due = ApiServer.startOfDay(t.getLongValue("repayDate"));
        boolean paid = t.getBooleanValue("paid");
        int overdueDays = !paid && due < today ? (int) Math.round((today - due) / (double) ApiServer.DAY) : 0;
        JSONObject view = obj("principal", t.getLongValue("principal"), "interest", t.getLongValue("interest"),
                "repayDate", t.getLongValue("repayDate"), "overduedays", overdueDays, "term", t.getIntValue("term"),
                "platformFee", t.getLongValue("platformFee"), "status", paid ? 1 : overdueDays > 0 ? 2 : 0);
        long fine = 0;
        if (overdueDays > 0) {
            fine = Math.round(t.getLongValue("principal") * s.seed.getDoubleValue("loanFineRate") * overdueDays);
            view.put("fine", fine);
        }
        view.put("termTotal", t.getLongValue("principal") + t.getLongValue("interest") + t.getLongValue("platformFee") + fine);
        return view;
    }

    private static List<JSONObject> unpaid(JSONObject loan) {
        List<JSONObject> list = new ArrayList<>();
        for (Object t : loan.getJSONArray("terms")) {
            if (!((JSONObject) t).getBooleanValue("paid")) {
                list.add((JSONObject) t);
            }
        }
        return list;
    }

    private static JSONObject loan(ApiServer.Req r) {
        for (Object l : HomeApi.array(r.user, "loans")) {
            if (((JSONObject) l).getString("loanId").equals(r.p("loanId"))) {
                return (JSONObject) l;
            }
        }
        return null;
    }

    private Object loans(ApiServer.Req r) {
        JSONArray out = new JSONArray();
        for (Object l : HomeApi.array(r.user, "loans")) {
            JSONObject loan = (JSONObject) l;
            List<JSONObject> unpaid = unpaid(loan);
            JSONArray terms = loan.getJSONArray("terms");
            boolean overdue = !unpaid.isEmpty() && termView(unpaid.get(0)).getIntValue("status") == 2;
            JSONObject next = unpaid.isEmpty() ? terms.getJSONObject(terms.size() - 1) : unpaid.get(0);
            out.add(obj("color", loan.getString("color"), "loanTypeName", loan.getString("loanTypeName"),
                    "periodsFixed", (terms.size() - unpaid.size()) + "/" + terms.size(), "amountFixed", loan.getLongValue("amount"),
                    "waitRepayTerm", unpaid.size(), "loanType", loan.getString("loanType"), "repayMode", modeName(loan),
                    "repayDate", next.getLongValue("repayDate"), "canRepay", !unpaid.isEmpty(), "loanId", loan.getString("loanId"),
                    "status", unpaid.isEmpty() ? "已结清" : overdue ? "已逾期" : "还款中"));
        }
        return ok(out);
    }

    static String modeName(JSONObject loan) {
        return loan.getIntValue("mode") == 2 ? "等额本金" : "等额本息";
    }

    /** loanId: the unpaid terms, their total, the available balance and the default card of the borrower account. */
    private Object edit(ApiServer.Req r) {
        JSONObject loan = loan(r);
        if (loan == null) {
            return fail("借款不存在");
        }
        JSONObject account = HuaxiaApi.account(r.user, 1);
        JSONArray list = new JSONArray();
        long total = 0;
        for (JSONObject t : unpaid(loan)) {
            JSONObject view = termView(t);
            total += view.getLongValue("termTotal");
            list.add(view);
        }
        JSONObject card = account == null || HomeApi.array(account, "cards").isEmpty() ? null : account.getJSONArray("cards").getJSONObject(0);
        return ok(obj("loanType", loan.getString("loanType"), "balance", account == null ? 0 : account.getLongValue("balance"),
                "repayAmount", total, "bankCardPrimaryId", card == null ? 0 : card.getLongValue("bankCardPrimaryId"),
                "term", loan.getJSONArray("terms").size(), "canRepay", !list.isEmpty(), "logoUrl", card == null ? null : card.getString("logoUrl"),
                "repayList", list, "bankName", card == null ? "" : card.getString("bankName"), "cardId", card == null ? "" : card.getString("cardId")));
    }

    /** The chosen terms ("1,2,3", any order) if they are the earliest unpaid ones, else null. */
    private static List<JSONObject> chosen(JSONObject loan, String terms) {
        TreeSet<Integer> numbers = new TreeSet<>();
        try {
            for (String t : terms.split(",")) {
                numbers.add(Integer.parseInt(t.trim()));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        List<JSONObject> unpaid = unpaid(loan);
        if (numbers.size() > unpaid.size()) {
            return null;
        }
        List<JSONObject> out = new ArrayList<>();
        for (int number : numbers) {
            JSONObject term = unpaid.get(out.size());
            if (term.getIntValue("term") != number) {
                return null;
            }
            out.add(term);
        }
        return out;
    }

    private long total(List<JSONObject> terms) {
        long sum = 0;
        for (JSONObject t : terms) {
            sum += termView(t).getLongValue("termTotal");
        }
        return sum;
    }

    /** 171: no repayment authorization; 172: the authorization's amount or date does not cover this payment. */
    private static JSONObject authorizationProblem(JSONObject account, long amount) {
        if (!account.getBooleanValue("authorized")) {
            return env(171, "您尚未开启缴费及还款授权，请先开启授权", null);
        }
        long allowed = Long.parseLong(account.getString("authAmt")) * 1000000L;
        if (amount > allowed || account.getLongValue("authEnd") < System.currentTimeMillis()) {
            return env(172, "授权金额或授权期限不足，请修改授权", null);
        }
        return null;
    }

    /** Common checks of repay and recharge: answers the refusal, or null. */
    private JSONObject refusal(JSONObject loan, JSONObject account, List<JSONObject> terms) {
        if (loan == null) {
            return fail("借款不存在");
        } else if (account == null) {
            return fail("请先开通存管账户");
        } else if (terms == null || terms.isEmpty()) {
            return fail("请按期次顺序选择待还期数");
        }
        return authorizationProblem(account, total(terms));
    }

    /** loanId, amount (cents), terms: repays the chosen terms from the available balance. */
    private Object repay(ApiServer.Req r) {
        JSONObject loan = loan(r);
        JSONObject account = HuaxiaApi.account(r.user, 1);
        List<JSONObject> terms = loan == null ? null : chosen(loan, r.p("terms"));
        JSONObject refusal = refusal(loan, account, terms);
        if (refusal != null) {
            return refusal;
        } else if (total(terms) != r.longP("amount", -1)) {
            return fail("还款金额已变化，请刷新后重试");
        } else if (account.getLongValue("balance") < total(terms)) {
            return fail("可用余额不足");
        }
        long amount = payTerms(account, loan, terms);
        return env(REPAY_SUCCESS, "还款成功", obj("loanId", loan.getString("loanId"), "terms", r.p("terms"), "amount", amount));
    }

    private long payTerms(JSONObject account, JSONObject loan, List<JSONObject> terms) {
        long amount = total(terms);
        for (JSONObject t : terms) {
            t.put("paid", true);
        }
        account.put("balance", account.getLongValue("balance") - amount);
        record(account, "还款(" + loan.getString("loanId") + ")", "-", amount);
        return amount;
    }

    static void record(JSONObject account, String type, String symbol, long amount) {
        HomeApi.array(account, "transactions").add(obj("businessType", type, "time", System.currentTimeMillis(), "symbol", symbol, "amount", amount));
    }

    /**
     * loanId, amount (the shortfall: terms' total minus the balance), terms, bankCardPrimaryId: a charge whose bank
     * page, once returned, credits the balance and then repays the terms.
     */
    private Object recharge(ApiServer.Req r) {
        JSONObject loan = loan(r);
        JSONObject account = HuaxiaApi.account(r.user, 1);
        List<JSONObject> terms = loan == null ? null : chosen(loan, r.p("terms"));
        JSONObject refusal = refusal(loan, account, terms);
        if (refusal != null) {
            return refusal;
        }
        long amount = r.longP("amount", -1);
        if (amount <= 0 || amount != total(terms) - account.getLongValue("balance")) {
            return fail("充值金额已变化，请刷新后重试");
        } else if (HuaxiaApi.card(account, r.longP("bankCardPrimaryId", 0)) == null) {
            return fail("请选择银行卡");
        }
        String chargeNumber = s.nextId("CZ");
        JSONObject charge = obj("chargeNumber", chargeNumber, "mobile", r.user.getString("mobile"), "status", RECHARGE_PROCESSING);
        charges.put(chargeNumber, charge);
        JSONObject data = s.order(r.user, r.p("backUrlAddress"), "充值 " + String.format("%.2f", amount / 100.0) + " 元并还款", () -> {
            account.put("balance", account.getLongValue("balance") + amount);
            record(account, "充值", "+", amount);
            List<JSONObject> still = chosen(loan, r.p("terms"));
            if (still != null && !still.isEmpty() && account.getLongValue("balance") >= total(still)) {
                payTerms(account, loan, still);
                charge.put("status", REPAY_SUCCESS);
            } else {
                charge.put("status", REPAY_FAILED);
            }
        });
        data.put("chargeNumber", chargeNumber);
        return ok(data);
    }

    /** chargeNumber: the recharge's state (155 until its page returns); or loanId + terms: 173 when all are paid, else 160. */
    private Object result(ApiServer.Req r) {
        if (!r.p("chargeNumber").isEmpty()) {
            JSONObject charge = charges.get(r.p("chargeNumber"));
            if (charge == null || !charge.getString("mobile").equals(r.user.getString("mobile"))) {
                return fail("充值订单不存在");
            }
            int status = charge.getIntValue("status");
            return env(status, status == RECHARGE_PROCESSING ? "充值处理中" : status == REPAY_SUCCESS ? "还款成功" : "还款失败", null);
        }
        JSONObject loan = loan(r);
        if (loan == null) {
            return fail("借款不存在");
        }
        for (String t : r.p("terms").split(",")) {
            for (Object term : loan.getJSONArray("terms")) {
                if (((JSONObject) term).getString("term").equals(t.trim()) && !((JSONObject) term).getBooleanValue("paid")) {
                    return env(REPAY_FAILED, "还款失败", null);
                }
            }
        }
        return env(REPAY_SUCCESS, "还款成功", null);
    }

    /** pageNo (from 1), pageSize, userRole: the account's records, newest first; total is their count. */
    private Object records(ApiServer.Req r, String list) {
        JSONObject account = HuaxiaApi.account(r.user, r.role());
        List<JSONObject> all = new ArrayList<>();
        for (Object o : account == null ? new JSONArray() : HomeApi.array(account, list)) {
            all.add((JSONObject) o);
        }
        all.sort((a, b) -> Long.compare(b.getLongValue("time"), a.getLongValue("time")));
        int page = (int) r.longP("pageNo", 1);
        int size = (int) r.longP("pageSize", 10);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++) {
            JSONObject t = all.get(i);
            out.add(obj("businessType", t.getString("businessType"), "time", ApiServer.format("yyyy-MM-dd HH:mm:ss", t.getLongValue("time")),
                    "symbol", t.getString("symbol"), "amount", t.getLongValue("amount")));
        }
        return ok(obj("total", all.size(), "list", out));
    }
}
