/*
 * A ViewPager whose swipe paging can be turned off; both touch paths check the same flag.
 */
package view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁止滑动的ViewPager
 */
public class MyViewPager extends ViewPager {

	private boolean scrollble = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** false时不能左右滑动 */
	public void setScrollble(boolean scrollble) {
		this.scrollble = scrollble;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollble) {
			// Returning false consumes the event, so page swipes are ignored while paging is
			// disabled.
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!scrollble) {
			// Not intercepting lets child views keep receiving touches while paging is disabled.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
