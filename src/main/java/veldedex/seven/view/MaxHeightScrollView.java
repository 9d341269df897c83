/*
 * A ScrollView that caps its measured height at a pixel size read from its XML attributes. When
 * the attribute is absent or zero, it measures exactly like a plain ScrollView.
 */
package veldedex.seven.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import veldedex.seven.R;

/**
 * ScrollView with maxHeight attribute<br>
 * Can set maxHeight from resources attribute
 */
public class MaxHeightScrollView extends ScrollView {

    private int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
        try {
            // Reads index 0 of the styleable and defaults to 0, which turns the cap off. The
            // finally block recycles the TypedArray even if the read throws.
            maxHeight = array.getDimensionPixelSize(0, 0);
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (maxHeight > 0) {
            // In this branch the parent's height spec is replaced, not combined. For example, with
            // maxHeight 300px the view may measure up to 300 even when the parent offered 800 or
            // demanded an exact size.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
