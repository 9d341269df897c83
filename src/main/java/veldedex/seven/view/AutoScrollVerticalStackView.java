package veldedex.seven.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AutoScrollVerticalStackView extends VerticalStackView {

    private boolean isAutoScroll;
    private boolean isStartAutoRun;
    private boolean isAutoScrollUse;
    private long resumeDelayTime;
    private long autoDelayTime = 1000;

    /**
     * 자동 스크롤이 작동할 때 스크롤 증가 값을 결정
     * <p/>
     * index증가 : AUTO_SCROLL_DIRECTION_PLUS
     * index감소 : AUTO_SCROLL_DIRECTION_MINUS
     */
    private int scrollType;
    private final Object locker = new Object();

    /**
     * 다음 아이템으로 이동 스크롤을 설정
     */
    public static final int AUTO_SCROLL_DIRECTION_PLUS = 1;

    /**
     * 이전 아이템으로 이동 스크롤을 설정
     */
    public static final int AUTO_SCROLL_DIRECTION_MINUS = -1;

    /**
     * 자동 스크롤에서 딜레이 시간을 설정하기 위한 핸들러
     */
    protected Handler autoScrollHandler;


    private final Runnable autoScrollRunnable = new Runnable() {

        @Override
        public void run() {
            // The tick only waits while a resume delay is pending, so the tick right after a pause
            // never moves the item.
            if (isAutoScroll && resumeDelayTime == 0) {
                int index = getCurrentItem();
                index += scrollType;
                setCurrentItem(index, true);
            }
            // Re-posts itself every tick, adding any pending resume delay once. With the default
            // 1000 ms, ticks come every 5000 ms, and the tick after a touch waits 7000 ms.
            autoScrollHandler.postDelayed(this, getAutoDelayTime() * 5 + resumeDelayTime);
            resumeDelayTime = 0;
        }
    };

    /**
     * 자동 스크롤 설정
     * 스크롤 이동 방향 설정
     *
     * @param context
     */
    public AutoScrollVerticalStackView(Context context) {
        super(context);
        initAutoScrollVerticalStackView();
    }

    /**
     * 자동 스크롤 설정
     * 스크롤 이동 방향 설정
     *
     * @param context
     * @param attrs
     */
    public AutoScrollVerticalStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAutoScrollVerticalStackView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch only pauses the scroll. The loop keeps ticking but does not move until
            // runAutoScroll or setIsAutoScroll(true) is called.
            stopAutoScroll();
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isStartAutoRun) {
            autoScrollHandler.removeCallbacks(autoScrollRunnable);
            autoScrollHandler.postDelayed(autoScrollRunnable, getAutoDelayTime() * 5);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * 자동스크롤 기본 설정
     */
    public void initAutoScrollVerticalStackView() {
        autoScrollHandler = new Handler();
        isAutoScroll = true;
        // By default, auto scroll moves to the previous index.
        scrollType = AUTO_SCROLL_DIRECTION_MINUS;
    }

    /**
     * 자동 스크롤 시작
     */
    public void startAutoScroll() {
        // Guards against posting the runnable twice. The flag is never cleared, so the loop runs
        // once per view.
        if (!isStartAutoRun) {
            autoScrollHandler.postDelayed(autoScrollRunnable, getAutoDelayTime() * 5);
            isStartAutoRun = true;
        }
    }

    /**
     * 자동 스크롤 재개
     */
    public void runAutoScroll() {
        isAutoScroll = true;
    }

    /**
     * 자동 스크롤 일시정지
     */
    public void stopAutoScroll() {
        isAutoScrollUse = true;
        // Consumed and reset to 0 by the next tick of the runnable.
        resumeDelayTime = getAutoDelayTime() * 2;
        isAutoScroll = false;
    }

    /**
     * 자동 스크롤 상태 반환
     *
     * @return {@code isAutoScroll} true / false
     */
    public boolean isAutoScroll() {
        return isAutoScroll;
    }

    /**
     * 자동 스크롤 상태 설정
     *
     * @param isAutoScroll true / false
     */
    public void setIsAutoScroll(boolean isAutoScroll) {
        this.isAutoScroll = isAutoScroll;
    }

    /**
     * 자동으로 스크롤되는 딜레이 시간 반환
     *
     * @return AutoScroll 딜레이 시간
     */
    public long getAutoDelayTime() {
        return autoDelayTime;
    }

    /**
     * 자동으로 스크롤되는 딜레이 시간 설정
     *
     * @param autoDelayTime
     */
    public void setAutoDelayTime(long autoDelayTime) {
        this.autoDelayTime = autoDelayTime;
    }

    /**
     * 자동 스크롤 진행 값 반환
     *
     * @return {@code scrollType} 자동 스크롤 방향
     */
    public int getScrollType() {
        return scrollType;
    }

    /**
     * 자동 스크롤 진행 값 설정
     *
     * @param scrollType 자동스크롤 방향
     */
    public void setScrollType(int scrollType) {
        this.scrollType = scrollType;
    }
}
