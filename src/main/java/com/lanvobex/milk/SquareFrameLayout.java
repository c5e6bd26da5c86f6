/*
 * A FrameLayout that, while square mode is on, measures itself and its children with one spec for
 * both sides.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
	private static final String TAG = "SquareFrameLayout";
	private static final boolean LOG = false;

	private boolean mSquare = true;
	
	public void setSquare(boolean square) {
		mSquare = square;
		requestLayout();
	}
	
	public boolean getSquare() {
		return mSquare;
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context) {
		super(context);
	}

	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mSquare) {
			// Takes the spec with the smaller size, mode included, for both sides: a width of 1080
			// against a height of 800 measures with the height spec twice, aiming at 800 by 800.
			if (MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec)) {
				widthMeasureSpec = heightMeasureSpec;
			}

			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec); // can have any ratio
		}
	}
}
