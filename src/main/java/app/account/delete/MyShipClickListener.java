/*
 * Click handler for a ServiceMenuFragment button that passes the opening of a shipping web page,
 * as a callback, to AppUpdateChecker.checkUpdate, using the fragment's activity for both calls.
 */
package app.account.delete;

import android.view.View;

import app.remote.AppUpdateChecker;

import veldedex.seven.utils.AppUtils;

class MyShipClickListener implements View.OnClickListener {

    final ServiceMenuFragment fragment;

    MyShipClickListener(ServiceMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AppUpdateChecker.getInstance().checkUpdate(fragment.getActivity(), () -> AppUtils.openUrl(fragment.getActivity(), "https://shipping.store.example/"));
    }
}
