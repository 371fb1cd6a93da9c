package com.selroren.dsfchgktjigbf;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images keep full ARGB_8888 colour depth instead of a lower-memory format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
