/*
 * Passes a dialog's confirmation on to the settings fragment's host callback, which is asked to
 * reset quick login.
 */
package app.account.delete;

import app.card.ui.AuthFlow;

class BiometricExitCallback implements AuthFlow.AuthFlowListener {


    final SettingsFragment fragment;

    BiometricExitCallback(SettingsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        SettingsFragment.getCallback(fragment).onQuickLoginReset();
    }

}
