/*
 * Pages a horizontal scroll view's single child ViewGroup one item at a time. Each child of that
 * group counts as a page placed 150 pixels after the previous one. Every measure pass rebuilds the
 * page offsets from the child count and keeps the current page in range. Touch release and the
 * public next and previous methods then snap to an offset from that list. A default page set
 * through setdefaultPage is applied by the first measure pass that finds exactly ten pages, and is
 * retried on later passes until the jump succeeds.
 */
package example.diqi;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public class MyScrollViewSDJ extends HorizontalScrollView {
	/**
	 * 子视图数量
	 */
	private int subChildCount = 0;
	/**
	 * 用于获得子视图的返回的布局
	 */
	private ViewGroup firstChild = null;
	/**
	 * X position of the last ACTION_DOWN, compared with the release position to measure the swipe.
	 */
	private int downX = 0;
	/***
	 * 用于记录滚动视图的页数
	 */
	private int currentPage = 0;
	private int defaultPage = 0;
	/**
	 * Cleared when a new default page is set, so the next qualifying measure pass jumps to it
	 * once.
	 */
	private boolean defaultShown = false;
	/**
	 * 坐标点
	 */
	private ArrayList<Integer> pointList = new ArrayList<Integer>();

	public MyScrollViewSDJ(Context context) {
		super(context);
		init();
	}

	public MyScrollViewSDJ(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyScrollViewSDJ(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 隐藏水平滚动条
		setHorizontalScrollBarEnabled(false);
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
	 * 接受子视图信息
	 */
	public synchronized void receiveChildInfo() {
		firstChild = (ViewGroup) getChildAt(0);
		if (firstChild != null) {
			Log.e("ffff", "gggg:" + subChildCount);
			subChildCount = firstChild.getChildCount();
			this.pointList.clear();
			for (int i = 0; i < subChildCount; i++) {
				// Page offsets are fixed steps, not read from child widths: page 3 maps to scrollX
				// 450.
				pointList.add(i * 150);
			}
			// when pages past the current one are removed, the last page becomes current
			if (currentPage >= subChildCount) {
				currentPage = Math.max(subChildCount - 1, 0);
			}
		}
		// The default jump waits until exactly ten pages exist; with any other count it is not
		// applied.
		if (!defaultShown && subChildCount == 10&&pointList.size()==10) {
			defaultShown = gotoPage(defaultPage);
		}
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean consume = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// No break here: DOWN falls through so the base class also gets the press and can
			// start its own drag scrolling.
			downX = (int) ev.getX();
		case MotionEvent.ACTION_MOVE:
		default:
			consume = super.onTouchEvent(ev);
			break;
		// Release and cancel are not passed to the base class, so the final position comes only
		// from the page snap below, and the event is always reported as handled.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A swipe counts only past a quarter of the view width: on an 800-pixel view the
			// finger must travel more than 200 pixels, otherwise the view returns to the current
			// page.
			if (Math.abs(ev.getX() - downX) > getWidth() / 4) {
				// A positive distance means the finger moved right, which goes back a page.
				if (ev.getX() - downX > 0) {
					smoothScrollToPrePage();
				} else {
					smoothScrollToNextPage();
				}
			} else {
				smoothScrollToCurrent();
			}
			consume = true;
			break;
		}
		return consume;
	}

	/**
	 * 回滚动到当前页面
	 */
	private void smoothScrollToCurrent() {
		// Skips the snap while no pages have been measured.
		if (!pointList.isEmpty()) {
			smoothScrollTo(pointList.get(currentPage), 0);
		}
	}

	/**
	 * 滚动到下一页
	 */
	private void smoothScrollToNextPage() {
		// On the last page the index stays unchanged and no scroll is started.
		if (currentPage < (subChildCount - 1)) {
			currentPage++;
			Log.e("smoothScrollToNextPage",
					""
							+ String.valueOf(pointList
									.get(currentPage)));
			smoothScrollTo(pointList.get(currentPage), 0);
		}
	}

	/**
	 * 滚动到上一页
	 */
	private void smoothScrollToPrePage() {
		if (currentPage > 0) {
			currentPage--;
			smoothScrollTo(pointList.get(currentPage), 0);
		}
	}

	/**
	 * 滚动到下一页方法
	 */
	public void nextPage() {
		smoothScrollToNextPage();
	}

	/**
	 * 滚动到上一页方法
	 */
	public void prePage() {
		smoothScrollToPrePage();
	}

	/**
	 * 获取当前页
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * 跳到某一页
	 */
	public boolean gotoPage(int page) {
		Log.e("gotoPage", page + ":" + subChildCount);
		boolean ret = false;
		if (page >= 0 && page <= subChildCount - 1) {
			// Jumps without animation, unlike the swipe and next/previous paths; a page outside 0
			// to count-1 returns false and leaves the current page unchanged.
			scrollTo(pointList.get(page), 0);
			currentPage = page;
			ret = true;
		}
		return ret;
	}
}
