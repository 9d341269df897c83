/*
 * Extends ViewPager so a BannerPagerAdapter opens far from its first page, letting the user swipe
 * both ways, and reports confirmed single taps. Touches go to a GestureDetector whose listener
 * reads the shared listener field, while ViewPager still handles the same touches for swiping.
 */
package veldedex.seven.view;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.core2.AppLog;

/**
 * ViewPager实现无限循环轮播
 */
public class InfiniteViewPager extends ViewPager {
	private final String tag = InfiniteViewPager.class.getSimpleName();


	public InfiniteViewPager(Context context,AttributeSet attributeSet) {
		super(context,attributeSet);
		initGestureDetector();
	}

	@Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // The offset must be read after super.setAdapter, because getOffsetAmount queries the new
        // adapter; with 5 real pages the pager starts at item 500.
        int index = getOffsetAmount();
        setCurrentItem(index);

    }

	@Override
	public void setCurrentItem(int item) {
		// Jumping without animation keeps the large starting offset from scrolling through
		// hundreds of pages.
		setCurrentItem(item, false);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		if(getAdapter().getCount() == 0){
			super.setCurrentItem(item, smoothScroll);
		}else{
				super.setCurrentItem(item, smoothScroll);
		}
	}


	public int getOffsetAmount() {
		// An empty adapter, or any adapter that is not a BannerPagerAdapter, gets offset 0, so
		// paging starts at the first item.
		if (getAdapter().getCount() == 0) {
			return 0;
		} else if (getAdapter() instanceof BannerPagerAdapter) {
			return ((BannerPagerAdapter) getAdapter()).getRealCount() * 100;
		} else {
			return 0;
		}
	}

	private void initGestureDetector(){
		final GestureDetector gestureDetector = new GestureDetector(getContext(),new GestureListener());
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//交给GestureDetector处理
				gestureDetector.onTouchEvent(event);
				// Returning false leaves the event unconsumed, so ViewPager's own swipe handling
				// still receives it.
				return false;
			}
		});
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener{
		/**
		 *触发条件 ：1、按下屏幕
		 *2、抬起手指。
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			AppLog.logDebug(tag,"onSingleTapUp");
			return super.onSingleTapUp(e);
		}

		/**
		 * 一个新的动作开始的时候被调用
		 */
		@Override
		public boolean onDown(MotionEvent e) {

			if(e.getAction() == MotionEvent.ACTION_DOWN){
				AppLog.logDebug(tag,"onDown ACTION_DOWN");
			}

			if(e.getAction() == MotionEvent.ACTION_UP){
				AppLog.logDebug(tag,"onDown ACTION_UP");
			}

			return super.onDown(e);
		}

		/**
		 * 严格意义上的点击事件
		 * 按下和抬起（100ms+）（后续没有滑动等操作
		 * 保证只触发单击事件，不触发双击等事件
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(listener != null){
				// The position passed on is the pager's current item, which after the offset can
				// be a virtual index such as 500 rather than a real page index.
				listener.onItemClick(getCurrentItem());
			}
			return true;
		}
	}

	/**
	 * Stays null until setOnItemClickListener is called; until then, confirmed taps are ignored.
	 */
	private InfiniteViewPager.OnItemClickListener listener;

	public interface OnItemClickListener{
		void onItemClick(int position);
	}

	public void setOnItemClickListener(InfiniteViewPager.OnItemClickListener listener){
		this.listener = listener;
	}


	/**
	 * Casts without a check, so any adapter other than a BannerPagerAdapter makes this throw
	 * ClassCastException.
	 */
	public int getRealCount(){
		return ((BannerPagerAdapter)getAdapter()).getRealCount();
	}

}
