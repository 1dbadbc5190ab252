/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * a mode bit mask, an optional ancestor id and two ratios from XML attributes into final fields.
 * onMeasure first works out the content space the parent offers, minus padding. It may narrow that
 * space to a fraction of the named ancestor's size. Depending on the mode bits, it then replaces
 * one or both measure specs with EXACTLY specs derived from the drawable before calling
 * ImageView's own measuring.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Passes a default style attribute of 0, so only the XML attributes and the theme supply
		// values.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1: height follows width, bit 2: width follows height
        this.heightFromWidth = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
        // Mode 3 sets both flags, and onMeasure then fits the drawable inside both limits rather
        // than deriving one side from the other.
        this.widthFromHeight = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
        // NO_ID means no ancestor cap. The ancestor walk also runs only when at least one ratio
        // differs from 1.0.
        this.ratioParentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, View.NO_ID);
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute must be read before this call, since the TypedArray can't be used after
        // it is recycled.
        styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The padding sums are subtracted before the ratio math and added back when exact specs
		// are built, so the aspect ratio applies to the content area only.
		int extraPadding = getPaddingLeft() + getPaddingRight();
		int extraPaddingHeight = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - extraPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- extraPaddingHeight;

		// limit the available size to a fraction of the chosen ancestor's size
		if (this.ratioParentId != View.NO_ID
				&& (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// the walk ends at the root, whose parent is not a View
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == this.ratioParentId) {
					ViewGroup.LayoutParams layoutParams = parent
							.getLayoutParams();

					if (layoutParams != null) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. For example, a 1000 px ancestor with widthRatio 0.5 and 20 px
						// of padding gives a cap of 480.
						double parentWidth = (layoutParams.width > 0 ? layoutParams.width
								: parent.getMeasuredWidth())
								* this.widthRatio - extraPadding;

						double parentHeight = (layoutParams.height > 0 ? layoutParams.height
								: parent.getMeasuredHeight())
								* this.heightRatio - extraPaddingHeight;

						// The cap only ever shrinks the limit, and a non-positive result (such as
						// an ancestor not yet measured) leaves the limit alone.
						if (parentWidth > 0 && maxWidth > parentWidth)
							maxWidth = parentWidth;

						if (parentHeight > 0 && maxHeight > parentHeight)
							maxHeight = parentHeight;
					}
					// The walk stops at the first ancestor with the id, even when it has no layout
					// params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			// Scales the drawable uniformly to the largest size that fits both limits. For
			// example, a 200×100 drawable with 300×300 available gives scaleX 1.5 and scaleY 3.
			// The scale is 1.5, so the view is 300×150 plus padding.
			if (this.heightFromWidth && this.widthFromHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, and those fall back to the
				// parent's specs unchanged.
				if (dw > 0 && dh > 0) {
					double scaleX = Math.abs(maxWidth / dw);
					double scaleY = Math.abs(maxHeight / dh);
					double scale = Math.min(scaleX, scaleY);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scale
							* dw + 0.5) + extraPadding,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) (scale * dh + 0.5) + extraPaddingHeight,
							MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.heightFromWidth) {
				double w = d.getIntrinsicWidth();
				if (w > 0.0) {
					// The width spec passes through, and height is the content width times the
					// drawable's height/width ratio, rounded. For example, 400 px wide with an
					// 800×600 drawable gives a height of 300 plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + maxWidth
											* d.getIntrinsicHeight() / w)
											+ extraPaddingHeight,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.widthFromHeight) {
				double h = d.getIntrinsicHeight();
				if (h > 0.0) {
					// Mirrors the branch above: the height spec is kept and width is derived from
					// the content height times width/height.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + maxHeight
											* d.getIntrinsicWidth() / h)
											+ extraPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
