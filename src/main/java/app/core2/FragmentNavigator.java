/*
 * Keeps a back stack for the fragment shown in R.id.fragment_container, with a parallel titleStack
 * for the action bar title. navigateTo detaches the shown fragment onto fragmentStack and adds the
 * new one. goBack pops, reattaches and removes the shown one. Five fragment types count as
 * special: they hide the up arrow and survive the reset paths. init must run before any other
 * method, because both stacks and the action bar, manager and tab host are null until then.
 */
package app.core2;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.AccountFragment;
import app.card.ui.StoreMapFragment;
import app.webview.InvoiceWebFragment;
import app.webview.LocationWebFragment;
import app.webview.ServiceMenuFragment;

import veldedex.seven.R;
import veldedex.seven.view.CustomTabHost;

import java.util.List;
import java.util.Stack;

public class FragmentNavigator {
    private ActionBar actionBar;
    private Stack<Fragment> fragmentStack;
    private FragmentManager fragmentManager;
    private CustomTabHost tabHost;
    private static FragmentNavigator instance;
    // 是否已執行過第一次的 Fragment 清除
    private boolean rootsAdded;
    // 紀錄 actionBar title 用
    private Stack<String> titleStack;

    public static FragmentNavigator getInstance() {
        if (instance == null) {
            instance = new FragmentNavigator();
        }
        return instance;
    }

    /**
     * Fragment轉到新的Fragment
     *
     * @param fragment
     */
    public void navigateTo(Fragment fragment, String title) {
        // A null title repeats the title on top, so each navigation pushes exactly one entry and
        // goBack can restore the previous one; with an empty stack, null itself is pushed.
        titleStack.add(title != null || titleStack.isEmpty() ? title : titleStack.peek());
        setActionBarTitle(title);
        // Nothing is added when the container is empty.
        Fragment currentFragment = this.fragmentManager.findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            // Detaching, rather than removing, keeps the instance in the manager so goBack can
            // reattach it; its view is destroyed in the meantime.
            this.fragmentStack.add(currentFragment);
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.anim_slide_in_from_right, 0)
                    .detach(currentFragment)
                    .add(R.id.fragment_container, fragment);
            // Avoids the exception thrown after the activity state is saved, but the change is
            // lost if that state is restored.
            fragmentTransaction.commitAllowingStateLoss();
            updateActionBar(fragment);
        }
    }

    public void navigateTo(Fragment fragment) {
        navigateTo(fragment, null);
    }

    /**
     * These are the same five types as in updateActionBar; adding a special type means changing
     * both.
     */
    private boolean isEnteredFromSpecial(Fragment fragment) {
        return fragment instanceof ServiceMenuFragment || fragment instanceof StoreMapFragment || fragment instanceof LocationWebFragment || fragment instanceof InvoiceWebFragment || fragment instanceof AccountFragment;
    }

    /**
     * 刷新所有Fragment
     */
    public void resetStack() {
        resetActionBar();
        List<Fragment> fragments = this.fragmentManager.getFragments();
        Fragment current = this.fragmentManager.findFragmentById(R.id.fragment_container);
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        // Example: with stack [A, B], C shown and B special, C and A are removed and B stays
        // detached in the manager.
        if (current != null && !this.fragmentStack.empty()) {
            fragmentTransaction.remove(current);
            for (Fragment fragment : this.fragmentStack) {
                if (fragment != null && !isEnteredFromSpecial(fragment))
                    fragmentTransaction.remove(fragment);
            }
        } else {
            // rootsAdded is set only here and init does not clear it, so this branch runs once per
            // instance.
            if (!rootsAdded) {
                // 第一次：移除所有非特殊的 Fragment
                for (Fragment fragment : fragments) {
                    if (!isEnteredFromSpecial(fragment)) {
                        if (fragment != null)
                            fragmentTransaction.remove(fragment);
                    }
                }
                rootsAdded = true;
            } else {
                // 移除堆疊中除最底層外的 Fragment
                while (this.fragmentStack.size() > 1) {
                    // Example: with stack [A, B, C] and nothing shown, this removes C and B; A
                    // stays in the manager and leaves the stack only at the clear below.
                    Fragment fragment;
                    fragment = this.fragmentStack.pop();
                    if (fragment != null)
                        fragmentTransaction.remove(fragment);
                }
            }
        }
        fragmentTransaction.commitAllowingStateLoss();
        // Every branch ends with both stacks empty, whatever was removed.
        this.fragmentStack.clear();
        titleStack.clear();
    }

    /**
     * 取得目前Fragment
     *
     * @return
     */
    public Fragment getCurrentFragment() {
        return this.fragmentManager.findFragmentById(R.id.fragment_container);
    }

    public void init(ActionBar actionBar, FragmentManager fragmentManager, CustomTabHost tabHost) {
        this.fragmentStack = new Stack<Fragment>();
        this.titleStack = new Stack<String>();
        this.actionBar = actionBar;
        this.fragmentManager = fragmentManager;
        this.tabHost = tabHost;
    }

    public boolean isStackEmpty() {
        return this.fragmentStack.empty();
    }

    /**
     * 回上一頁 Goto previous fragment
     */
    public void goBack() {
        // update action title
        if (!titleStack.isEmpty()) {
            // The popped title belongs to the screen being left; if none remains, the current
            // title is kept.
            titleStack.pop();
            if (!titleStack.isEmpty())
                setActionBarTitle(titleStack.peek());
        }
        // restore old fragment
        if (!this.fragmentStack.empty()) {
            Fragment fragment = this.fragmentStack.pop();
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
            // A later setCustomAnimations call replaces this one, which is how the
            // ServiceMenuFragment case turns the animation off.
            fragmentTransaction.setCustomAnimations(R.animator.anim_slide_in_from_right, 0);
            // 回到 ServiceMenuFragment 時不使用動畫
            if (fragment instanceof ServiceMenuFragment)
                fragmentTransaction.setCustomAnimations(0, 0);
            // Attaching rebuilds the view of the saved fragment; the shown fragment is removed for
            // good, not detached.
            fragmentTransaction.attach(fragment);
            fragmentTransaction.remove(getCurrentFragment());
            fragmentTransaction.commitAllowingStateLoss();
            updateActionBar(fragment);
        } else {
            this.tabHost.setCurrentTab(2);
        }
    }

    /**
     * 回到保留的特殊 Fragment
     */
    public void returnToSpecialFragment() {
        if (!this.fragmentStack.empty()) {
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
            // Stack iterates from the bottom, so the earliest-pushed special fragment is restored.
            // For example, with [S, X, Y] and Z shown, S is attached and Z, X and Y are removed.
            // Without a special entry, nothing changes.
            for (Fragment fragment : fragmentStack) {
                if (isEnteredFromSpecial(fragment)) {
                    fragmentTransaction.attach(fragment);
                    fragmentTransaction.remove(getCurrentFragment());
                    for (Fragment stacked : fragmentStack) {
                        if (stacked != null && !isEnteredFromSpecial(stacked))
                            fragmentTransaction.remove(stacked);
                    }
                    fragmentTransaction.commitAllowingStateLoss();
                    updateActionBar(fragment);
                    this.fragmentStack.clear();
                    titleStack.clear();
                    break;
                }
            }
        } else {
            this.tabHost.setCurrentTab(2);
        }
    }

    public void selectHomeTab() {
        // Tapping the home tab while already on it unwinds to the special fragment; otherwise only
        // the tab changes.
        if (this.tabHost.getCurrentTab() == 2)
            returnToSpecialFragment();
        this.tabHost.setCurrentTab(2);
    }

    /**
     * 隱藏抬頭bar
     */
    public void resetActionBar() {
        this.actionBar.setDisplayHomeAsUpEnabled(false);
        this.actionBar.setDisplayShowHomeEnabled(false);
        this.actionBar.setTitle("");
    }

    /**
     * 偵測抬頭bar應該要顯示或隱藏
     *
     * @param fragment
     */
    private void updateActionBar(Fragment fragment) {
        if (!(fragment instanceof StoreMapFragment) && !(fragment instanceof LocationWebFragment) && !(fragment instanceof ServiceMenuFragment) && !(fragment instanceof InvoiceWebFragment) && !(fragment instanceof AccountFragment)) {
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setDisplayShowHomeEnabled(true);
        } else {
            // resetActionBar also clears the title, so reaching a special fragment blanks the
            // title set by navigateTo.
            resetActionBar();
        }
    }

    /**
     * 載入新title
     *
     * @param title
     */
    private void setActionBarTitle(String title) {
        if (title != null)
            this.actionBar.setTitle(title);
    }
}
