/*
 * Sets Glide's app-wide default request options so that every image load decodes bitmaps
 * preferring RGB_565.
 */
package com.meldatra.house

import android.content.Context
import android.os.Build

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.hack.Hack

class HouseGlideModule:AppGlideModule(){
    init {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
        }
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)
        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory; "PREFER" lets
        // Glide still choose ARGB_8888 when it needs to.
        builder.setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
    }
}
