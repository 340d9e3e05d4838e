package com.meldatra.house;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor reads Java sources only: this marked module makes it generate the
 * app module Glide looks up at start, and hands the options to HouseGlideModule.
 */
@GlideModule
public final class HouseAppGlideModule extends AppGlideModule {
    private final HouseGlideModule mModule = new HouseGlideModule();

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        mModule.applyOptions(context, builder);
    }
}
