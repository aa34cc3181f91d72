package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {

        // Only g changes here. Every other builder setting keeps its value.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
