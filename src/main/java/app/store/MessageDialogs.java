/*
 * Shows message dialogs built on AuthFlow through a single path. The activity-based helpers return
 * quietly on a null activity and then delegate to showDialog. showDialog fixes the gravity to
 * center and hands everything to showDialogWithGravity. That method configures a new AuthFlow
 * through its chained setters and shows it under a fixed tag; any exception is logged, not thrown.
 */
package app.store;

import android.view.Gravity;

import app.card.ui.AuthFlow;

import app.core2.AppLog;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class MessageDialogs {
	private static final String TAG = "d";

	/**
	 * Returns a new, unconfigured AuthFlow on each call; none of the show helpers here use it.
	 */
	public static AuthFlow getMessageDialog() {
		return AuthFlow.newInstance();
	}

	public static void show(FragmentActivity activity, String message) {
		if (activity == null) {
			return;
		}
		// Passes no title and no listeners, true for the canceled flag and false for
		// touch-outside.
		showDialog(activity.getSupportFragmentManager(), null, message, null, null, true, false);
	}

	public static void showWithCallback(FragmentActivity activity, String message, AuthFlow.AuthFlowListener callback) {
		if (activity == null) {
			return;
		}
		showDialog(activity.getSupportFragmentManager(), null, message, callback, null, true, false);
	}

	public static void showWithOptions(FragmentActivity activity, String message, AuthFlow.AuthFlowListener callback, AuthFlow.CancelListener cancelListener, boolean isCanceled) {
		if (activity == null) {
			return;
		}
		// The caller chooses the canceled flag here, while touch-outside stays false as in the
		// other helpers.
		showDialog(activity.getSupportFragmentManager(), null, message, callback, cancelListener, isCanceled, false);
	}

	public static void showDialog(FragmentManager fragmentManager, String title, String message, AuthFlow.AuthFlowListener callback, AuthFlow.CancelListener listener, boolean isCanceled, boolean isTouchOutside) {
		showDialogWithGravity(fragmentManager, title, message, callback, listener, isCanceled, isTouchOutside, Gravity.CENTER);
	}

	public static void showDialogWithGravity(FragmentManager fragmentManager, String title, String message, AuthFlow.AuthFlowListener callback, AuthFlow.CancelListener listener, boolean isCanceled, boolean isTouchOutside, int gravity) {
		try {
			AuthFlow.newInstance().setTitle(title)
					.setMessage(message).setListener(callback)
					.setCancelListener(listener)
					.setTouchOutside(isTouchOutside)
					.setGravity(gravity)
					.setCanceled(isCanceled)
					.show(fragmentManager, "MessageDialogFragment");
		} catch (Exception e) {
			// Errors from building or showing the dialog are only logged, so callers get no signal
			// that nothing appeared.
			AppLog.logDebug(TAG, e.getMessage());
		}

	}
}
