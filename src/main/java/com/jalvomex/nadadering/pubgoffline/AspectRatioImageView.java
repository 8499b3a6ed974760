/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads a
 * scale-mode bit mask, an optional ancestor id and two ratios from the XML attributes once.
 * onMeasure first caps the available content area to a fraction of that ancestor's size. It then
 * fixes one or both dimensions in proportion to the drawable and hands EXACTLY specs to ImageView.
 * With no drawable, no scale bits or a non-positive intrinsic size, it measures like a plain
 * ImageView.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		// aspectScale is a bit mask: bit value 1 turns on width scaling, 2 turns on height
		// scaling, and 3 turns on both; the default 0 turns on neither.
		this.scaleByWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1;
		this.scaleByHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 2) == 2;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor lookup in onMeasure is
		// skipped even if parentViewId is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double widthSize = MeasureSpec.getSize(widthMeasureSpec);
		double heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The padding is removed so the limits refer to the content box; the padded sizes are
		// added back when the final specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());

		// Limit the available size to a ratio of the size of the ancestor with the configured id.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the hierarchy and stops at the first parent that is not a View, such as the
			// view root.
			for (View parent = (View)getParent(); parent != null; parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {

				if (parent.getId() == parentViewId) {
					final ViewGroup.LayoutParams parentLP = parent.getLayoutParams();
					if (parentLP != null) {
						// A positive layout width is used as given; MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the size from the ancestor's last
						// measure pass. Example: ancestor 1000 px, widthRatio 0.5, padding 10+10
						// gives contentWidth 480.
						double contentWidth = parentLP.width > 0 ? parentLP.width : parent.getMeasuredWidth();
						contentWidth *= widthRatio;
						contentWidth -= getPaddingLeft() + getPaddingRight();

						double contentHeight = parentLP.height > 0 ? parentLP.height : parent.getMeasuredHeight();
						contentHeight *= heightRatio;
						contentHeight -= getPaddingTop() + getPaddingBottom();
						// The ancestor can only shrink the limits, never widen them, and a
						// non-positive result is ignored.
						if (contentWidth > 0) {
							if (maxWidth > contentWidth) {
								maxWidth = contentWidth;
							}
						}
						if (contentHeight > 0) {
							if (maxHeight > contentHeight) {
								maxHeight = contentHeight;
							}
						}
					}
					// The walk stops at the first matching ancestor, even when it has no layout
					// params.
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (this.scaleByWidth && this.scaleByHeight) {
				double intW = d.getIntrinsicWidth();
				double intH = d.getIntrinsicHeight();
				if (intW > 0 && intH > 0) {
					// Picks the smaller scale so the drawable fits both limits. Example: intrinsic
					// 200x100 with limits 400x400 gives adj = min(2, 4) = 2, so the content is
					// 400x200 plus padding.
					double adj = Math.min(Math.abs(maxWidth / intW), Math.abs(maxHeight / intH));
					widthSize = (int)(intW * adj + 0.5) + getPaddingLeft() + getPaddingRight();
					heightSize = (int)(intH * adj + 0.5) + getPaddingTop() + getPaddingBottom();
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleByWidth) {
				double intW = d.getIntrinsicWidth();
				if (intW > 0) {
					// Keeps the given width spec and derives the height from the capped width.
					// Example: maxWidth 300 and an intrinsic size of 600x400 give 200 plus the
					// vertical padding; adding 0.5 before the cast rounds to the nearest pixel.
					int h = (int)(0.5 + maxWidth * d.getIntrinsicHeight() / intW) +
							getPaddingTop() + getPaddingBottom();

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleByHeight) {
				double intH = d.getIntrinsicHeight();
				if (intH > 0) {
					// Mirrors the width case: the height spec is kept and the width follows the
					// capped height times intrinsic width over height.
					int w = (int)(0.5 + maxHeight * d.getIntrinsicWidth() / intH) +
							getPaddingLeft() + getPaddingRight();

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
