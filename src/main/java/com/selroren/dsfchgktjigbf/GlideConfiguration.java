/*
 * Sets Glide's decode format to prefer ARGB_8888 bitmaps when Glide builds its configuration, and
 * registers no extra components.
 */
package com.selroren.dsfchgktjigbf;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no components are added or replaced.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
