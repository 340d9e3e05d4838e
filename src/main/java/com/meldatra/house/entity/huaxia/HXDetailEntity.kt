package com.meldatra.house.entity.huaxia

/**
 * All properties are val; use copy to change one.
 */
data class HXDetailEntity(
    val balanceBorrower : Long,            //借款人可用余额
    val blockedBalanceBorrower : Long,     //借款人冻结余额
    val companyHxAccountActivationStatus : Int,  //开户状态 0/1
    val currentBalanceBorrower : Long,    //借款人当前余额
    val hxMobile : String,                //绑定手机号
    val isAuthorized : Boolean,           //还款授权
    val payFeeAndRepayAuthAmt : Int,      //支付费用并还款授权的金额
    val payFeeAndRepayAuthEndDate : String//支付费用并还款授权截止日期
    ) {

    /**
     * Expected values of companyHxAccountActivationStatus; the Int field itself is not restricted
     * to them.
     */
    companion object {
        /** 开户状态 0未激活 */
        const val UNACTIVATE = 0
        /** 开户状态 1激活 */
        const val ACTIVATE = 1
    }
}
