package example.diqi;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

/**
 * Same pager as MyScrollView, but with a fixed 150 px page spacing, and page moves return the new
 * index.
 */
public class MyScrollView2 extends HorizontalScrollView {
	private int subChildCount = 0;
	private ViewGroup firstChild = null;
	private int downX = 0;
	private int currentPage = 0;
	private int defaultPage = 0;
	private boolean defaultShown = false;
	private ArrayList<Integer> pointList = new ArrayList<Integer>();

	public MyScrollView2(Context context) {
		super(context);
		init();
	}

	public MyScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyScrollView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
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
	 * Page i sits at i * 150. The default page is applied when there are exactly 10 children,
	 * once after each setdefaultPage (and once at the start), so a later measure keeps the page.
	 */
	public synchronized void receiveChildInfo() {
		this.firstChild = (ViewGroup) getChildAt(0);

		if (firstChild != null) {
			Log.e("ffff", "gggg:" + subChildCount);
			subChildCount = firstChild.getChildCount();
			pointList.clear();
			for (int i = 0; i < subChildCount; i++) {
				pointList.add(i * 150);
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

	/**
	 * Wraps from the last page to the first and returns the new index; with no pages it does
	 * nothing.
	 */
	private int smoothScrollToNextPage() {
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
		return currentPage;
	}

	/**
	 * Wraps from the first page to the last and returns the new index.
	 */
	private int smoothScrollToPrePage() {
		if (currentPage > 0) {
			currentPage--;
			smoothScrollTo(pointList.get(currentPage), 0);
		} else if (!pointList.isEmpty()) {
			currentPage = subChildCount - 1;
			smoothScrollTo(pointList.get(currentPage), 0);
		}
		return currentPage;
	}

	public int nextPage() {
		return smoothScrollToNextPage();
	}

	public int prePage() {
		return smoothScrollToPrePage();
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
