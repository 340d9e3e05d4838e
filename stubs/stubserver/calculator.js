// Stand-in for the backend's fee calculator script: defines the global calculator(params) the app runs with Rhino.
// params: amount (yuan), period (months), repayMode ("1" equal instalments, "2" equal principal), monthRate (e.g. "0.0065").
// Returns {month, total} in yuan: the (first) monthly payment and the sum of all payments.
function calculator(params) {
    var amount = parseFloat(params.amount);
    var months = parseInt(params.period, 10);
    var rate = parseFloat(params.monthRate);
    if (!(amount > 0) || !(months > 0) || !(rate >= 0)) {
        return {month: 0, total: 0};
    }
    var month, total;
    if (params.repayMode == "2") {
        month = amount / months + amount * rate;
        total = amount + amount * rate * (months + 1) / 2;
    } else if (rate == 0) {
        month = amount / months;
        total = amount;
    } else {
        var f = Math.pow(1 + rate, months);
        month = amount * rate * f / (f - 1);
        total = month * months;
    }
    return {month: Math.round(month * 100) / 100, total: Math.round(total * 100) / 100};
}
