package veldedex.seven.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

import app.core2.FragmentNavigator;

/**
 * The main screen's tab host: leaving a tab first clears the pages opened on top of its root, so
 * each tab shows its root again when it is chosen.
 */
public class CustomTabHost extends FragmentTabHost {

    public CustomTabHost(Context context) {
        super(context);
    }

    public CustomTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentTab(int index) {
        if (index != getCurrentTab() && getCurrentTab() >= 0 && !FragmentNavigator.getInstance().isStackEmpty()) {
            FragmentNavigator.getInstance().resetStack();
        }
        super.setCurrentTab(index);
    }
}
