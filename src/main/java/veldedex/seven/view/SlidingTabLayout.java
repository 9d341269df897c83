/*
 * setViewPager builds one inflated tab per adapter page and attaches the single PageListener to
 * the pager. From then on the listener writes the pager's position and offset into TabStrip,
 * scrolls the row and passes each event on, and TabStrip paints the bar from those two fields.
 * setCustomTabView and setDistributeEvenly are read only while tabs are being built, so they must
 * be called before setViewPager; colours can be changed at any time.
 */
package veldedex.seven.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a ViewPager, one per page, titled by the adapter's page titles. Tapping a tab
 * shows its page; a bar under the tabs follows the page as it slides, in the indicator colour of
 * the selected position (the colours repeat), and the selected tab view is marked selected. The
 * row scrolls when the tabs are wider than the view, or shares the width evenly when asked. The
 * listener given to setOnPageChangeListener hears the pager's events after the row has moved.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    /**
     * Both ids are 0 until setCustomTabView sets them, and they are used as given when tabs are
     * inflated.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * One listener object for the life of the view, so the same instance can be removed from the
     * old pager when another is bound.
     */
    private final PageListener pageListener = new PageListener();
    private ViewPager boundPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least this view's width, which gives weighted tabs room to
        // share when distributing evenly.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(final ViewPager viewPager) {
        // Old tabs are cleared first, so binding another pager, or null, leaves none of the
        // previous tabs.
        tabStrip.removeAllViews();
        if (boundPager != null) {
            boundPager.removeOnPageChangeListener(pageListener);
        }
        boundPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(pageListener);
        final PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have an adapter; its getCount decides how many tabs are built.
        for (int i = 0; i < adapter.getCount(); i++) {
            final View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tabView.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
            if (distributeEvenly) {
                // Inflating with tabStrip as parent but not attaching yields LinearLayout params,
                // which this cast needs; width 0 with weight 1 splits the strip equally.
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                params.width = 0;
                params.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
        // Puts the bar under the current page at once, before any scroll event arrives.
        tabStrip.selectedPosition = viewPager.getCurrentItem();
        tabStrip.selectionOffset = 0f;
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
            final View tab = tabStrip.getChildAt(position);
            // Example: tab left 200, width 100, offset 0.5, this view 400 wide gives 200 + 50 −
            // 150 = 100; HorizontalScrollView clamps values outside its range.
            if (tab != null) {
                // Keeps the tab being moved to in the middle of the row.
                scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selection changes only here after binding; scrolling alone moves the bar but not the
            // selected tab.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        private int[] colors = {};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout with no background skips onDraw unless this is cleared, and the bar
            // would never appear.
            setWillNotDraw(false);
            // Three density-independent pixels: at density 2.0 the bar is 6 px tall.
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final View selected = getChildAt(selectedPosition);
            if (selected == null || colors.length == 0) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            final View next = getChildAt(selectedPosition + 1);
            // Blends the bar toward the next tab: selected spanning 0 to 100, next 100 to 220,
            // offset 0.25 gives left 25 and right 130.
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            // The colour follows the left-hand page and wraps: position 5 with two colours uses
            // colors[1], switching at once rather than blending.
            paint.setColor(colors[selectedPosition % colors.length]);
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
