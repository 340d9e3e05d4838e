/*
 * Holds one bound bank card as mutable data: its key, card number, bank name, reserved phone and
 * logo address.
 */
package com.meldatra.house.entity.huaxia

/**
 * Equality, hashCode and copy cover all five constructor fields.
 */
data class HXBankInfoEntity(var bankCardPrimaryId :Long,        //银行卡主键
                            var cardId :String,                 //银行卡号
                            var bankName :String,               //银行名称
                            var cardMobile :String,             //银行预留手机号
                            var logoUrl :String)                //银行logo地址
