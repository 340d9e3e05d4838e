/*
 * A fastjson TypeReference for HttpResult<HXDetailEntity>, which refreshData in HXDetailActivity
 * uses so the parser knows the generic type of the detail response.
 */
package com.meldatra.house.ui.huaxia

import android.os.Build
import com.alibaba.fastjson.TypeReference
import com.hack.Hack
import com.meldatra.house.entity.huaxia.HXDetailEntity
import com.meldatra.house.net.HttpResult

class HXDetailEntityTypeReference : TypeReference<HttpResult<HXDetailEntity>>() {
    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
        }
    }
}
