/*
 * Draws a battery outline whose four cells fill one by one. setStart posts a runnable every 500 ms
 * that steps level through 0 to 4 and redraws, and onDraw paints level filled cells from the
 * bottom up.
 */
package com.jalbedor.blc.publicview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * @comment 充电中动画：电池逐格充满
 */
public class ChargingView extends View {
	public boolean isStart = false;
	private int level = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Wraps from 4 back to 0, so a full battery is followed by an empty one. It reposts itself
	 * only while isStart holds.
	 */
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			level = (level + 1) % 5;
			invalidate();
			if (isStart) {
				postDelayed(this, 500);
			}
		}
	};

	public ChargingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStart(boolean start) {
		isStart = start;
		// Removing the pending step first keeps a single loop running even when setStart(true) is
		// called twice.
		removeCallbacks(step);
		level = 0;
		if (start) {
			postDelayed(step, 500);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The body spans 0.1h to 0.9h, and the four cells share its height less 8 px. For h = 100,
		// cell is 18, so cell 0 covers 72 to 86 and cell 3 covers 18 to 32. Each cell is drawn 4
		// px shorter than cell to leave a gap.
		float w = getWidth(), h = getHeight(), cell = (h * 0.8f - 8) / 4;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.parseColor("#1E9E5A"));
		canvas.drawRect(w * 0.3f, h * 0.1f, w * 0.7f, h * 0.9f, paint);
		canvas.drawRect(w * 0.42f, h * 0.04f, w * 0.58f, h * 0.1f, paint);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < level; i++) {
			float bottom = h * 0.9f - 4 - i * cell;
			canvas.drawRect(w * 0.3f + 6, bottom - cell + 4, w * 0.7f - 6, bottom, paint);
		}
	}
}
