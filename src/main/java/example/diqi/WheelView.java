/*
 * Draws a vertical wheel of adapter items around the current one and changes the current item as
 * the user drags. A drag adds to dragOffset, which onDraw uses to shift the items. Each whole item
 * height is then taken off the offset and turned into a step through setCurrentItem, which wraps
 * or clamps and notifies listeners. Row height, and so the measured size, follow TEXT_SIZE.
 */
package example.diqi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical number picker: the current item sits in the middle with its label, two items above and
 * below. Dragging moves the current item by whole item heights.
 */
public class WheelView extends View
{
	/** Item text size in pixels; WheelMain sets it after the adapter, so it is read when drawing. */
	public int TEXT_SIZE = 24;
	/**
	 * The number of rows in the measured height; onDraw also draws one more row past each end.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	private boolean isCyclic;
	private String label = "";
	private int currentItem = 0;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastY;
	/** Drag distance not yet turned into item steps. */
	private float dragOffset;

	public WheelView(Context context)
	{
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** A shorter adapter pulls the current item back to its last item (day 31 to 28). */
	public void setAdapter(WheelAdapter adapter)
	{
		this.adapter = adapter;
		// For example, current item 30 with a new 28-item adapter becomes 27. An adapter must be
		// set before setCurrentItem, which reads its count.
		if (currentItem >= adapter.getItemsCount())
			currentItem = adapter.getItemsCount()-1;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic)
	{
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label)
	{
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	/** Wraps around when cyclic, else stops at the ends; tells the changing listeners. */
	public void setCurrentItem(int index)
	{
		int count = adapter.getItemsCount();
		// Floor modulo, so negative indexes wrap: with 12 items, -1 gives 11 and 13 gives 1.
		if (isCyclic)
			index = (index%count+count)%count;
		else
			index = Math.max(0, Math.min(index, count-1));
		// Listeners hear only real changes, so pushing past an end of a non-cyclic wheel fires
		// nothing.
		if (index != currentItem)
		{
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, index);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		changingListeners.add(listener);
	}

	private int getItemHeight()
	{
		// Each row is twice the text size, for example 48 px at the default 24.
		return TEXT_SIZE*2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		paint.setTextSize(TEXT_SIZE);
		int chars = adapter == null ? 2 : adapter.getMaximumLength();
		// Room for the widest item in digit widths, plus the label, plus one text size of margin
		// on each side. The height is five rows, which is 240 px at the default size.
		int width = (int)(paint.measureText("0")*chars+paint.measureText(label))+TEXT_SIZE*2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight()*VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (adapter == null)
			return;
		int itemHeight = getItemHeight();
		paint.setTextSize(TEXT_SIZE);
		float labelWidth = paint.measureText(label);
		// Items are centred on this x, which leaves the label's width free to their right.
		float x = (getWidth()-labelWidth)/2;
		float centerY = getHeight()/2f;
		// the band around the current item
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, centerY-itemHeight/2f, getWidth(), centerY-itemHeight/2f, paint);
		canvas.drawLine(0, centerY+itemHeight/2f, getWidth(), centerY+itemHeight/2f, paint);
		// The offset from a row's centre to the baseline that centres the text vertically.
		float baseline = -(paint.descent()+paint.ascent())/2;
		paint.setTextAlign(Paint.Align.CENTER);
		int count = adapter.getItemsCount();
		// Runs from -3 to 3; the extra row on each side fills the gap that a partial drag opens.
		for (int i = -VISIBLE_ITEMS/2-1; i <= VISIBLE_ITEMS/2+1; i++)
		{
			int index = currentItem+i;
			if (isCyclic)
				index = (index%count+count)%count;
			else if (index < 0 || index >= count)
				continue;
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItem(index), x, centerY+i*itemHeight+dragOffset+baseline, paint);
		}
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.LEFT);
		// The label starts half the widest item's width to the right of the item centre, plus a
		// gap of a quarter of the text size.
		canvas.drawText(label, x+paint.measureText("0")*adapter.getMaximumLength()/2+TEXT_SIZE/4f,
				centerY+baseline, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (adapter == null)
			return false;
		int itemHeight = getItemHeight();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				dragOffset = 0;
				// Keeps a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				dragOffset += event.getY()-lastY;
				lastY = event.getY();
				// dragging down brings the earlier items into the middle
				int steps = (int)(dragOffset/itemHeight);
				if (steps != 0)
				{
					// Truncates toward zero: with 48 px rows, a 100 px drag gives 2 steps, leaves
					// 4 px and moves the current item back by 2.
					dragOffset -= steps*itemHeight;
					setCurrentItem(currentItem-steps);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A leftover of more than half a row counts as one more step in its direction;
				// anything less snaps back.
				if (Math.abs(dragOffset) > itemHeight/2f)
					setCurrentItem(currentItem-(dragOffset > 0 ? 1 : -1));
				dragOffset = 0;
				invalidate();
				break;
		}
		// Claims the whole gesture, so MOVE and UP keep arriving here.
		return true;
	}
}
