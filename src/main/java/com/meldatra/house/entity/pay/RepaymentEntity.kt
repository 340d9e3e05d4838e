package com.meldatra.house.entity.pay

/**
 * Every field is non-null and has no default, so all must be supplied.
 */
data class RepaymentEntity(
    var color: String,//还款状态颜色
    var loanTypeName: String,//产品名称
    var periodsFixed: String,//还/总期数
    var amountFixed: Long,//总金额
    var waitRepayTerm: Int,//还期数
    var loanType: String,//投或债权
    var repayMode: String,//灵活还或固定还
    var repayDate: Long,//下次还款时间
    var canRepay: Boolean,//true的话才能带loadid进入详情及还款
    var loanId: String,//标id
    var status: String
)
