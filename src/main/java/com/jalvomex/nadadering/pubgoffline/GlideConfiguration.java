package com.jalvomex.nadadering.pubgoffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures the Glide library.
 */
public class GlideConfiguration implements GlideModule {
	/**
	 * Apply options to the {@link GlideBuilder} instance.
	 * @param builder The builder being modified.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode bitmaps preferring the ARGB_8888 format.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
