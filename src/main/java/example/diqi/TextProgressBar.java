/*
 * Draws a horizontal progress bar and then writes the current progress over max, centred on top of
 * it.
 */
package example.diqi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with "progress/max" written over it. SBSZ shows the air-con code search
 * with it.
 */
public class TextProgressBar extends ProgressBar
{
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The text is two thirds of the bar's height, for example 20 px on a 30 px bar. It is set
		// on every draw, so a resized bar keeps the ratio.
		mPaint.setTextSize(getHeight()*2/3f);
		// ascent is negative, so this baseline puts the middle of the text at the bar's vertical
		// centre.
		canvas.drawText(getProgress()+"/"+getMax(), getWidth()/2f,
				(getHeight()-mPaint.descent()-mPaint.ascent())/2, mPaint);
	}
}
