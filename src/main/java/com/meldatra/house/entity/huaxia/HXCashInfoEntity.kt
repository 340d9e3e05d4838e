/*
 * Holds a borrowing fee, current balance and bank-card key with logo.
 */
package com.meldatra.house.entity.huaxia

data class HXCashInfoEntity(var logoUrl :String?,
                            var charge :Long,//（借款）手续费
                            var currentBalanceBorrower :Long,
                            var bankCardPrimaryId :Long) {

    /**
     * These body properties default to empty and are left out of equals, hashCode, copy and
     * toString.
     */
    var cardId :String? = ""
    var bankName :String? = ""

}
