/*
 * Reads the display height in pixels once, at construction, and keeps that value afterwards.
 */
package example.diqi;

import android.content.Context;

/**
 * Screen size in pixels. Addtiming sizes the wheel text from the height.
 */
public class ScreenInfo
{
	private int height;

	public ScreenInfo(Context context)
	{
		height = context.getResources().getDisplayMetrics().heightPixels;
	}

	public int getHeight()
	{
		return height;
	}
}
