/*
 * An ImageView whose onMeasure resizes it to keep its drawable's aspect ratio, with width, height
 * or both driving the other as the drivers attribute says. The constructor reads the driver flags,
 * the two ratios and an ancestor id from XML attributes once into final fields. onMeasure takes
 * the content size the parent specs offer, may cap it by a scaled size of the named ancestor, then
 * passes EXACTLY specs built from the drawable's intrinsic size to ImageView's own measuring.
 */
package com.PriraRex.MRSong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// drivers is a bit set: 1 lets width drive height, 2 lets height drive width, and 3 sets
		// both; 0 or a missing attribute keeps plain ImageView measuring.
		int drivers = a.getInt(R.styleable.AspectRatioImageView_drivers, 0);
		widthDrivesHeight = (drivers & DRIVE_HEIGHT) == DRIVE_HEIGHT;
		heightDrivesWidth = (drivers & DRIVE_WIDTH) == DRIVE_WIDTH;
		
		// View.NO_ID means no ancestor cap; the cap is also skipped when both ratios are 1.0.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	private final boolean widthDrivesHeight, heightDrivesWidth;
	private final double widthRatio, heightRatio;
	private final int ratioViewId;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Padding is taken off first so the ratios apply to the content box, and it is added back
		// into every EXACTLY spec built below.
		int dw = getPaddingLeft() + getPaddingRight(), dh = getPaddingTop() + getPaddingBottom();
		
		double preferredWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - dw, preferredHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - dh;
		
		// limit the preferred size by the ancestor view with the configured id, scaled by the ratios
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			ViewGroup.LayoutParams lp;
			do {
				// The window root's parent is no View, so the walk ends there.
				if (!(parent instanceof View)) break;
				View w = (View) parent;
				if (w.getId() == ratioViewId) {
					lp = w.getLayoutParams();
					if (lp != null) {
						// A positive layout param is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead. Example: measured width 1000, widthRatio 0.5 and padding 20
						// give 480, which only replaces a larger preferred width.
						double tempWidth = (double) (lp.width > 0 ? lp.width : w.getMeasuredWidth()) * widthRatio - dw;
						double tempHeight = (double) (lp.height > 0 ? lp.height : w.getMeasuredHeight()) * heightRatio - dh;
						if (tempWidth > 0 && preferredWidth > tempWidth) preferredWidth = tempWidth;
						if (tempHeight > 0 && preferredHeight > tempHeight) preferredHeight = tempHeight;
					}
					break;
				}
				parent = w.getParent();
			} while (parent != null);
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (widthDrivesHeight && heightDrivesWidth) {
				double intrinsicWidth = (double) d.getIntrinsicWidth(), intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Fits the drawable inside the preferred box without distortion: intrinsic
					// 200x100 in a 480x400 box gives scale min(2.4, 4) = 2.4, so 480x240 plus
					// padding. Adding 0.5 before the int cast rounds to the nearest pixel.
					double scale = Math.min(Math.abs(preferredWidth / intrinsicWidth), Math.abs(preferredHeight / intrinsicHeight));				
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + dh, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDrivesHeight) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec passes through unchanged and the height follows the
					// drawable's ratio, e.g. preferred width 480 with a 200x100 drawable gives 240
					// plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (preferredWidth * (double) d.getIntrinsicHeight() / intrinsicWidth + 0.5) + dh, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDrivesWidth) {
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (preferredHeight * (double) d.getIntrinsicWidth() / intrinsicHeight + 0.5) + dw, MeasureSpec.EXACTLY), heightMeasureSpec);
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
	
	private static final int DRIVE_HEIGHT = 1;
	private static final int DRIVE_WIDTH = 1 << 1;
}
