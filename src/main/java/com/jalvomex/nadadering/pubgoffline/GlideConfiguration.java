package com.jalvomex.nadadering.pubgoffline;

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
	public final void a(GlideBuilder builder) {
		// Decode bitmaps preferring the ARGB_8888 format.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
