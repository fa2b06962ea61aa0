/*
 * Draws a ring that fills clockwise from the top, with a label at its center. A background thread
 * sets the progress and the UI thread repaints.
 */
package com.valsavia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The ring of the smart-config wait dialog. The arc covers 360 * progress / mTotalProgress degrees,
 * with the text in the middle. XlwLibrary.showDlg2 adds 100 every 100 ms, so mTotalProgress is the wait
 * in milliseconds.
 */
public class CircleProgressBar extends View
{
	public int mTotalProgress = 60000;
	/**
	 * Volatile because setProgress writes it from a background thread while onDraw reads it on the
	 * UI thread.
	 */
	private volatile int mProgress = 0;
	private int mRadius = 100;
	private int mStrokeWidth = 20;
	private String mText = "";
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public CircleProgressBar(Context context)
	{
		super(context);
	}

	public void setRadiusStroke(int radius, int strokeWidth, String text)
	{
		mRadius = radius;
		mStrokeWidth = strokeWidth;
		mText = text;
		invalidate();
	}

	/** Called from a background thread. */
	public void setProgress(int progress)
	{
		mProgress = progress;
		// postInvalidate, not invalidate, because this runs off the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cx = getWidth()/2f;
		float cy = getHeight()/2f;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setColor(Color.argb(96, 255, 255, 255));
		canvas.drawCircle(cx, cy, mRadius, mPaint);
		// One RectF is reused, so drawing allocates nothing per frame.
		mOval.set(cx-mRadius, cy-mRadius, cx+mRadius, cy+mRadius);
		mPaint.setColor(Color.WHITE);
		// A start angle of -90 is the top of the ring. For example, 30000 of 60000 gives a sweep
		// of 180 degrees, half the ring.
		canvas.drawArc(mOval, -90, 360f*mProgress/mTotalProgress, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		// The text scales with the ring: radius 100 gives a text size of 25.
		mPaint.setTextSize(mRadius/4f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Shifting the baseline by half of descent plus ascent (ascent is negative) centers the
		// glyphs on cy.
		canvas.drawText(mText, cx, cy-(mPaint.descent()+mPaint.ascent())/2, mPaint);
	}
}
