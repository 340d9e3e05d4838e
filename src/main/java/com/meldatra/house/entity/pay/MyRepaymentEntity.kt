package com.meldatra.house.entity.pay

data class MyRepaymentEntity(
    var loanType: String, //借款类型
    var balance: Long,//未还本金
    var repayAmount: Long,//最大可还款金额
    var bankCardPrimaryId: Long,//银行卡id
    var term: Int,//期数
    var canRepay: Boolean,
    var logoUrl: String?,//银行卡logo
    var repayList: MutableList<RepayEntity>
)  {
    /**
     * Declared in the body, so data-class equals, copy and toString ignore these.
     */
    var bankName:String?=""//银行卡名称
    var cardId:String?=""//卡号

    data class RepayEntity(
        var principal: Long,//本金
        var interest: Long,//利息
        var repayDate: Long,//还款日期
        var overduedays: Int,//逾期天数
        var term: Int,//当前期数
        var termTotal: Long,//期数
        var platformFee: Long,//平台费用
        var status: Int  //还款状态
    ) {
        var isSelected = false
        var isChecked = false
        var isEnabled = false
        var fine = -1L;
        /**
         * Entries are equal, and hash alike, when term and termTotal match, whatever their amounts,
         * dates, status or flags.
         */
        override fun equals(other: Any?): Boolean {
            return other is RepayEntity && term == other.term && termTotal == other.termTotal
        }

        override fun hashCode() = 31 * term + termTotal.hashCode()

    }

}
