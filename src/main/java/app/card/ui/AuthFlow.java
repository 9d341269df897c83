/*
 * Setters store values in fields and return this, so callers chain them and finish with show.
 * onCreateDialog reads those fields when the fragment manager creates the dialog, and onStart
 * applies the gravity afterwards. The settings live only in fields, not in fragment arguments, so
 * a fragment that the system recreates starts again from the defaults.
 */
package app.card.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * The app's message dialog: an optional title, a message, an OK button that runs the listener,
 * and a cancel button when one is asked for, named or given a listener.
 */
public class AuthFlow extends DialogFragment {

    public interface AuthFlowListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private boolean showCancelButton;
    private boolean touchOutside;
    /**
     * Centered unless a caller sets another Gravity value. EcashAlertCallback, for example, passes
     * START for its longer message.
     */
    private int gravity = Gravity.CENTER;
    private AuthFlowListener listener;
    private CancelListener cancelListener;

    public static AuthFlow newInstance() {
        return new AuthFlow();
    }

    public AuthFlow setTitle(String title) {
        this.title = title;
        return this;
    }

    public AuthFlow setMessage(String message) {
        this.message = message;
        return this;
    }

    public AuthFlow setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public AuthFlow setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public AuthFlow setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
        return this;
    }

    public AuthFlow setListener(AuthFlowListener listener) {
        this.listener = listener;
        return this;
    }

    public AuthFlow setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    public AuthFlow setTouchOutside(boolean touchOutside) {
        this.touchOutside = touchOutside;
        return this;
    }

    public AuthFlow setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * Whether Back closes the dialog.
     */
    public AuthFlow setCanceled(boolean canceled) {
        setCancelable(canceled);
        return this;
    }

    /**
     * Every instance is shown under the same fixed tag "AuthFlow".
     */
    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "AuthFlow");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null title or message means the builder shows no title or message. Without positive
        // text, the OK button uses the platform's "OK" label. The listener runs on the tap, and
        // the AlertDialog then dismisses itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText != null ? positiveText : getString(android.R.string.ok), (dialog, which) -> {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                });
        // Any one of the three settings adds the cancel button. For example,
        // setNegativeText("Later") alone gives a "Later" button that only closes the dialog,
        // because no cancel listener runs.
        if (showCancelButton || negativeText != null || cancelListener != null) {
            builder.setNegativeButton(negativeText != null ? negativeText : getString(android.R.string.cancel), (dialog, which) -> {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // This is separate from setCanceled, which controls Back. With the default false, a tap
        // outside leaves the dialog open.
        dialog.setCanceledOnTouchOutside(touchOutside);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The message view can be found only once the AlertDialog has built its content, which is
        // why this happens in onStart and not in onCreateDialog. The null checks skip the step
        // when there is no dialog or no message view.
        TextView messageView = getDialog() == null ? null : getDialog().findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setGravity(gravity);
        }
    }
}
