package com.mivorio.dev492494.app702616;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Forces decoded images to 32-bit ARGB so they keep full colour and alpha, at about twice
        // the memory of a 16-bit format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
