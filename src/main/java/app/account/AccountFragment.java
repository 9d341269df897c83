/*
 * Builds the account tab's menu. onCreateView inflates the layout and calls addEntry once per
 * screen, and the entries appear in the order of those calls. Each entry holds a Supplier rather
 * than a ready Fragment, so a screen is created only when its entry is tapped, and each tap gets a
 * new instance. The delete entry passes the cached mobile phone to its screen as the "cellPhone"
 * argument.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.function.Supplier;

import app.account.delete.AccountDeleteFragment;
import app.account.delete.CardListFragment;
import app.account.delete.FavoriteStoreFragment;
import app.account.delete.ServiceMenuFragment;
import app.account.delete.SettingsFragment;
import app.core2.FragmentNavigator;
import app.coupon.CouponFragment;
import app.coupon.GoodiesListFragment;
import app.store.SessionManager;
import veldedex.seven.R;

/**
 * The account tab: the way into the member's own screens.
 */
public class AccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account, container, false);
        LinearLayout menu = root.findViewById(R.id.account_menu);
        addEntry(menu, R.string.label_account_menu_settings, SettingsFragment::new);
        // The card list is built through its own factory with true. The meaning of that flag is
        // decided inside CardListFragment.
        addEntry(menu, R.string.label_account_menu_cards, () -> CardListFragment.newInstance(true));
        addEntry(menu, R.string.label_account_menu_favorites, FavoriteStoreFragment::new);
        addEntry(menu, R.string.label_account_menu_coupons, CouponFragment::newInstance);
        addEntry(menu, R.string.my_coupon_title, GoodiesListFragment::new);
        addEntry(menu, R.string.label_account_menu_services, ServiceMenuFragment::new);
        // The phone is read inside the supplier, so the argument holds the session's cached value
        // at the moment of the tap, not the value when the menu was built.
        addEntry(menu, R.string.label_account_menu_delete, () -> {
            AccountDeleteFragment fragment = new AccountDeleteFragment();
            Bundle args = new Bundle();
            args.putString("cellPhone", SessionManager.getCachedMobilePhone());
            fragment.setArguments(args);
            return fragment;
        });
        return root;
    }

    /**
     * Inflates the platform's single-line list row with attachToRoot false and then adds it with
     * addView. The label id is resolved again on each click and used as the navigation title.
     */
    private void addEntry(LinearLayout menu, int labelId, Supplier<Fragment> screen) {
        TextView entry = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, menu, false);
        entry.setText(labelId);
        entry.setOnClickListener(v -> FragmentNavigator.getInstance().navigateTo(screen.get(), getString(labelId)));
        menu.addView(entry);
    }
}
