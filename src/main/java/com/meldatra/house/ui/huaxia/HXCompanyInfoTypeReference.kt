/*
 * A fastjson TypeReference for HttpResult<JSONObject>, used by HXCompanyActivateActivity; because
 * it is a subclass, its generic superclass keeps the full type argument for parsing.
 */
package com.meldatra.house.ui.huaxia

import android.os.Build
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.hack.Hack
import com.meldatra.house.net.HttpResult

class HXCompanyInfoTypeReference : TypeReference<HttpResult<JSONObject>>() {
    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
        }
    }
}
