/*
 * Once the notices have been fetched, shows the daily alerts: the balance alert, whose listener
 * then shows the network alert, or only the network alert when the balance alert was already shown
 * today. EcashAlertPrefs keys 0 and 1 track the two alerts.
 */
package app.account.delete;

import android.view.Gravity;

import app.alert.EcashAlertPrefs;
import app.notice.NoticeManager;
import app.store.MessageDialogs;
import veldedex.seven.R;

class EcashAlertCallback implements NoticeManager.NoticeCallback {

    final CardListFragment fragment;

    EcashAlertCallback(CardListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFinished() {
        // The notices may answer after the list was left; it has no screen for the alerts then.
        if (!fragment.isAdded()) {
            return;
        }
        if (EcashAlertPrefs.notAlertedToday(0)) {
            MessageDialogs.getMessageDialog().setMessage(fragment.getString(R.string.alert_balance)).setListener(() -> {
                MessageDialogs.getMessageDialog().setMessage(fragment.getString(R.string.alert_allow_network)).setGravity(Gravity.START).show(fragment.getParentFragmentManager());
                EcashAlertPrefs.markAlerted(1);
            }).show(fragment.getParentFragmentManager());
            // The balance alert is marked as soon as it is shown; the network alert is marked from
            // the first dialog's listener.
            EcashAlertPrefs.markAlerted(0);
        } else if (EcashAlertPrefs.notAlertedToday(1)) {
            MessageDialogs.getMessageDialog().setMessage(fragment.getString(R.string.alert_allow_network)).setGravity(Gravity.START).show(fragment.getParentFragmentManager());
            EcashAlertPrefs.markAlerted(1);
        }
    }
}
