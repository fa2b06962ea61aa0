package example.diqi;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

/**
 * Horizontal pager that snaps to one scroll position per child of its first child, spaced speacek
 * px apart.
 */
public class MyScrollView extends HorizontalScrollView {
	private int subChildCount = 0;
	private ViewGroup firstChild = null;
	private int downX = 0;
	private int currentPage = 0;
	private int defaultPage = 0;
	private boolean defaultShown = false;
	private int speacek = 150;
	private ArrayList<Integer> pointList = new ArrayList<Integer>();

	public MyScrollView(Context context) {
		super(context);
		init();
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Takes effect on the next measure, when pointList is rebuilt.
	 */
	public void setSpeacek(int spelc)
	{
		speacek = spelc;
	}

	private void init() {
		this.setHorizontalScrollBarEnabled(false);
	}

	public void setdefaultPage(int defaultpage) {
		this.defaultPage = defaultpage;
		defaultShown = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		receiveChildInfo();
	}

	/**
	 * Rebuilt on every measure: page i sits at i * speacek, e.g. 0, 150, 300 for 150. The default
	 * page is applied without animation when there are exactly 10 pages, once after each
	 * setdefaultPage (and once at the start), so a later measure keeps the page the user is on.
	 */
	public synchronized void receiveChildInfo() {
		this.firstChild = (ViewGroup) getChildAt(0);

		if (firstChild != null) {
			Log.e("ffff", "gggg:" + subChildCount);
			subChildCount = firstChild.getChildCount();
			pointList.clear();
			for (int i = 0; i < subChildCount; i++) {
				pointList.add(i * speacek);
			}
			// when pages past the current one are removed, the last page becomes current
			if (currentPage >= subChildCount) {
				currentPage = Math.max(subChildCount - 1, 0);
			}
		}

		if (!defaultShown && subChildCount == 10 && pointList.size() == 10) {
			defaultShown = gotoPage(defaultPage);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			downX = (int) ev.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Snap to a page depending on how far the finger travelled
			if (Math.abs(ev.getX() - downX) > this.getWidth() / 4) {
				if (ev.getX() - downX > 0) {
					smoothScrollToPrePage();
				} else {
					smoothScrollToNextPage();
				}
			} else {
				smoothScrollToCurrent();
			}
			// Returning true keeps UP and CANCEL from the base class, so its own fling does not
			// run.
			ret = true;
			break;

		}

		return ret ? true : super.onTouchEvent(ev);
	}

	private void smoothScrollToCurrent() {
		if (!pointList.isEmpty()) {
			smoothScrollTo(pointList.get(currentPage), 0);
		}
	}

	private void smoothScrollToNextPage() {
		// Wraps from the last page to the first; with no pages it does nothing.
		if (currentPage < subChildCount - 1) {
			currentPage++;
			Log.e("smoothScrollToNextPage",
					"" + String.valueOf(pointList.get(currentPage)));
			smoothScrollTo(pointList.get(currentPage), 0);
		} else if (!pointList.isEmpty()) {
			currentPage = 0;
			Log.e("smoothScrollToNextPage",
					"" + String.valueOf(pointList.get(currentPage)));
			smoothScrollTo(pointList.get(currentPage), 0);
		}

	}

	private void smoothScrollToPrePage() {
		if (currentPage > 0) {
			currentPage--;
			smoothScrollTo(pointList.get(currentPage), 0);
		} else if (!pointList.isEmpty()) {
			currentPage = subChildCount - 1;
			smoothScrollTo(pointList.get(currentPage), 0);
		}
	}

	public void nextPage() {
		smoothScrollToNextPage();
	}

	public void prePage() {
		smoothScrollToPrePage();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Jumps without animation. An out-of-range page returns false and changes nothing.
	 */
	public boolean gotoPage(int page) {
		Log.e("gotoPage", page + ":" + subChildCount);
		boolean ret = false;
		if (page >= 0 && page <= subChildCount - 1) {
			scrollTo(pointList.get(page), 0);
			currentPage = page;
			ret = true;
		}

		return ret;
	}
}
