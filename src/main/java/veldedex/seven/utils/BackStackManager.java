package veldedex.seven.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import veldedex.seven.R;
import veldedex.seven.fragment.ActionFragment;
import veldedex.seven.fragment.HomeFragment;
import veldedex.seven.fragment.MoreFragment;
import veldedex.seven.fragment.My7FragmentRoot;
import veldedex.seven.fragment.PromoteFragment;
import veldedex.seven.fragment.StoreFragment;
import veldedex.seven.view.CustomTabHost;

import java.util.List;
import java.util.Stack;

/**
 * Keeps its own stacks of detached fragments and toolbar titles next to the FragmentManager.
 * Fragments are detached rather than removed, so they stay in the manager and can be reattached on
 * back. Every push adds a title entry; a null title repeats the title already shown, so the title
 * stack keeps in step with the screens.
 */
public class BackStackManager {

    private ActionBar toolbar;
    private FragmentManager fragmentManager;
    private CustomTabHost fragmentTabHost;
    private boolean fragmentManagerCleared;

    private Stack<Fragment> fragments = new Stack<>();
    private Stack<String> titles = new Stack<>();

    public BackStackManager(ActionBar toolbar, FragmentManager fragmentManager, CustomTabHost fragmentTabHost) {
        this.toolbar = toolbar;
        this.fragmentManager = fragmentManager;
        this.fragmentTabHost = fragmentTabHost;
    }

    /** 恢復上個Fragment */
    public void resumeLastFragment() {
        // The title is popped first so the toolbar shows the title of the screen being returned
        // to. When no title is left or it is null, the logo is shown instead.
        if (!titles.isEmpty()) {
            titles.pop();
            if (!titles.isEmpty() && titles.peek() != null) {
                setToolbarTitle(titles.peek());
            } else {
                showToolbarIcon();
            }
        }

        if (!fragments.empty()) {
            Fragment fragment = fragments.pop();
            // Reattaching the saved fragment and removing the visible one happen in one
            // transaction. Only an enter animation is set; 0 means no exit animation.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter_transition, 0)
                    .attach(fragment)
                    .remove(fragmentManager.findFragmentById(R.id.container))
                    .commit();
        } else {
            //show first tab
            fragmentTabHost.setCurrentTab(0);
        }
    }

    private void setToolbarTitle(String title) {

        // A null title leaves the toolbar as it is.
        if( title != null ) {
            toolbar.setIcon(null);
            toolbar.setTitle(title);
        }
    }

    private void showToolbarIcon() {
        toolbar.setTitle("");
        toolbar.setIcon(R.drawable.header_logo);
    }


    //==============================================================================================
    // Public Method
    //==============================================================================================
    public void changeFragment(Fragment fragment, String title) {

        // A null title pushes the title already shown, so each screen keeps its own entry.
        titles.add(title != null || titles.isEmpty() ? title : titles.peek());
        setToolbarTitle(title);

        Fragment oldFragment = fragmentManager.findFragmentById(R.id.container);

        // If the container holds nothing, the new fragment is never added, though its title has
        // already been pushed.
        if (oldFragment != null) {
            fragments.add(oldFragment);
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter_transition, 0)
                    .detach(oldFragment)
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    public void changeFragmentWithoutAnimation(Fragment fragment, String title) {
        titles.add(title != null || titles.isEmpty() ? title : titles.peek());
        setToolbarTitle(title);

        Fragment oldFragment = fragmentManager.findFragmentById(R.id.container);

        if (oldFragment != null) {
            fragments.add(oldFragment);
            fragmentManager.beginTransaction()
                    .detach(oldFragment)
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    public void clearStack() {
        if (!titles.isEmpty()) {
            titles.clear();
            showToolbarIcon();
        }

        List<Fragment> fragmentList = fragmentManager.getFragments();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The visible fragment and the saved ones above the bottom entry are removed here.
        if( fragment != null && !fragments.empty()) {
            fragmentTransaction.remove(fragment);
            while (fragments.size() > 1) {
                Fragment entry = fragments.pop();
                if (entry != null) {
                    fragmentTransaction.remove(entry);
                }
            }
        } else {

            //清除所有Fragment非六大tab的Fragments
            if (!fragmentManagerCleared && fragmentList != null) {
                for (Fragment fragmentEntry : fragmentList) {
                    if (!(fragmentEntry instanceof HomeFragment) &&
                            !(fragmentEntry instanceof PromoteFragment) &&
                            !(fragmentEntry instanceof StoreFragment) &&
                            !(fragmentEntry instanceof My7FragmentRoot) &&
                            !(fragmentEntry instanceof MoreFragment) &&
                            !(fragmentEntry instanceof ActionFragment) &&
                            fragmentEntry != null) {
                        fragmentTransaction.remove(fragmentEntry);
                    }
                }
                fragmentManagerCleared = true;
            }
            //只保留每個tab的頂層Fragment
            else while (fragments.size() > 1) {
                Fragment entry = fragments.pop();
                if (entry != null) {
                    fragmentTransaction.remove(entry);
                }
            }
        }

        fragmentTransaction.commit();
        fragments.clear();
        titles.clear();
    }

    public boolean isBackStackEmpty() {
        return fragments.empty();
    }

    public int getSize() {
        return fragments.size();
    }

    public Fragment getCurrentFragment() {

        // Returns the last saved, detached fragment, not the one now in the container, or null
        // when nothing is saved.
        return fragments.isEmpty() ? null : fragments.peek();
    }
}
