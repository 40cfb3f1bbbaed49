package com.ixlerel.dev2092.app92505;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
