package veldedex.seven.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stacks its children and shows one item at a time; moving to another item with smoothScroll
 * slides it in vertically, from below when the item number grows and from above when it falls.
 * Item numbers wrap around the child count, so stepping past either end goes on from the other.
 */
public class VerticalStackView extends FrameLayout {
    private int currentItem;

    public VerticalStackView(Context context) {
        super(context);
    }

    public VerticalStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        final int count = getChildCount();
        if (count == 0) {
            return;
        }
        final int next = (item % count + count) % count;
        final boolean forward = item > currentItem;
        final boolean changed = next != currentItem;
        currentItem = next;
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(i == next ? VISIBLE : INVISIBLE);
        }
        if (smoothScroll && changed) {
            final View shown = getChildAt(next);
            shown.setTranslationY(forward ? getHeight() : -getHeight());
            shown.animate().translationY(0);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(indexOfChild(child) == currentItem ? VISIBLE : INVISIBLE);
    }
}
