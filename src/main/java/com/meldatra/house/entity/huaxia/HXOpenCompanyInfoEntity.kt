/*
 * Holds authAmt and authEndDate as Long values and a nullable list of code/value pairs.
 */
package com.meldatra.house.entity.huaxia

data class HXOpenCompanyInfoEntity(
    var authAmt: Long,
    var authEndDate: Long,
    var companyCertTypeList: List<CompanyCertTypeEntity>?
) {

    /**
     * Each entry pairs one non-null typeCode with one non-null typeValue.
     */
    data class CompanyCertTypeEntity(
        var typeValue: String, //字段名称
        var typeCode: String  //字段编码
    )


}
