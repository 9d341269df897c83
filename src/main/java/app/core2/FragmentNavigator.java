package app.core2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.account.AccountFragment;
import app.card.ui.StoreMapFragment;
import app.webview.InvoiceWebFragment;
import app.webview.LocationWebFragment;
import app.web.ServiceMenuFragment;

import veldedex.seven.R;
import veldedex.seven.view.CustomTabHost;

import java.util.List;
import java.util.Stack;

public class FragmentNavigator {
    private androidx.appcompat.app.a_2 actionBar;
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
        if (title != null)
            titleStack.add(title);
        setActionBarTitle(title);
        Fragment currentFragment = this.fragmentManager.j0(R.id.fragment_container);
        if (currentFragment != null) {
            this.fragmentStack.add(currentFragment);
            FragmentTransaction fragmentTransaction = this.fragmentManager.p()
                    .s(R.animator.anim_slide_in_from_right, 0)
                    .l(currentFragment)
                    .b(R.id.fragment_container, fragment);
            fragmentTransaction.i();
            updateActionBar(fragment);
        }
    }

    public void navigateTo(Fragment fragment) {
        navigateTo(fragment, null);
    }

    private boolean isEnteredFromSpecial(Fragment fragment) {
        return fragment instanceof ServiceMenuFragment || fragment instanceof StoreMapFragment || fragment instanceof LocationWebFragment || fragment instanceof InvoiceWebFragment || fragment instanceof AccountFragment;
    }

    /**
     * 刷新所有Fragment
     */
    public void resetStack() {
        resetActionBar();
        List<Fragment> fragments = this.fragmentManager.x0();
        Fragment current = this.fragmentManager.j0(R.id.fragment_container);
        FragmentTransaction fragmentTransaction = this.fragmentManager.p();
        if (current != null && !this.fragmentStack.empty()) {
            fragmentTransaction.p(current);
        } else {
            if (!rootsAdded) {
                // 第一次：移除所有非特殊的 Fragment
                for (Fragment fragment : fragments) {
                    if (!isEnteredFromSpecial(fragment)) {
                        if (fragment != null)
                            fragmentTransaction.p(fragment);
                    }
                }
                rootsAdded = true;
            } else {
                // 移除堆疊中除最底層外的 Fragment
                while (this.fragmentStack.size() > 1) {
                    Fragment fragment;
                    fragment = this.fragmentStack.pop();
                    if (fragment != null)
                        fragmentTransaction.p(fragment);
                }
            }
        }
        fragmentTransaction.i();
        this.fragmentStack.clear();
        titleStack.clear();
    }

    /**
     * 取得目前Fragment
     *
     * @return
     */
    public Fragment getCurrentFragment() {
        return this.fragmentManager.j0(R.id.fragment_container);
    }

    public void init(androidx.appcompat.app.a_2 actionBar, FragmentManager fragmentManager, CustomTabHost tabHost) {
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
            titleStack.pop();
            if (!titleStack.isEmpty())
                setActionBarTitle(titleStack.peek());
        }
        // restore old fragment
        if (!this.fragmentStack.empty()) {
            Fragment fragment = this.fragmentStack.pop();
            FragmentTransaction fragmentTransaction = this.fragmentManager.p();
            fragmentTransaction.s(R.animator.anim_slide_in_from_right, 0);
            // 回到 ServiceMenuFragment 時不使用動畫
            if (fragment instanceof ServiceMenuFragment)
                fragmentTransaction.s(0, 0);
            fragmentTransaction.g(fragment);
            fragmentTransaction.p(getCurrentFragment());
            fragmentTransaction.i();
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
            FragmentTransaction fragmentTransaction = this.fragmentManager.p();
            for (Fragment fragment : fragmentStack) {
                if (isEnteredFromSpecial(fragment)) {
                    fragmentTransaction.g(fragment);
                    fragmentTransaction.p(getCurrentFragment());
                    fragmentTransaction.i();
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
        if (this.tabHost.getCurrentTab() == 2)
            returnToSpecialFragment();
        this.tabHost.setCurrentTab(2);
    }

    /**
     * 隱藏抬頭bar
     */
    public void resetActionBar() {
        this.actionBar.s(false);
        this.actionBar.t(false);
        this.actionBar.w("");
    }

    /**
     * 偵測抬頭bar應該要顯示或隱藏
     *
     * @param fragment
     */
    private void updateActionBar(Fragment fragment) {
        if (!(fragment instanceof StoreMapFragment) && !(fragment instanceof LocationWebFragment) && !(fragment instanceof ServiceMenuFragment) && !(fragment instanceof InvoiceWebFragment) && !(fragment instanceof AccountFragment)) {
            this.actionBar.s(true);
            this.actionBar.t(true);
        } else {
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
            this.actionBar.w(title);
    }
}
