/*
 * Shows a form for asking that the account be deleted: a masked phone number from the fragment
 * arguments, the session's member ID masked behind a reveal toggle, and an agreement text that
 * ticks the consent box and opens the terms page. Submit is enabled only while the box is ticked.
 * On submit, the form fields go into an email for the mail app, if one is installed. The deletion
 * request then goes to the server on a background task. A success shows a confirmation and calls
 * the host's quick-login callback; a failure shows the server's message, but only while the
 * fragment is still attached.
 */
package app.account.delete;

import veldedex.seven.utils.AnimationManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import api.ApiClient;
import app.response.ResponseFields;
import app.store.MessageDialogs;
import app.store.SessionManager;
import veldedex.seven.R;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.utils.AppUtils;

public class AccountDeleteFragment extends Fragment {
    /**
     * Set in onAttach by casting the host activity, so the host must implement SettingsCallback;
     * only a successful deletion uses it.
     */
    private SettingsFragment.SettingsCallback listener;
    private EditText nameInput;
    private TextView accountPhoneView;
    private TextView memberIdView;
    private ImageView toggleIcon;
    private TextView subjectView;
    private EditText phoneInput;
    private EditText reasonInput;
    private CheckBox agreeCheck;
    private TextView agreementText;
    private Button submitButton;

    /**
     * Starts false to match the masked ID that onViewCreated shows first; each icon tap flips it.
     */
    private boolean revealed = false;
    /**
     * Taken from the "cellPhone" argument and left null when the fragment has no arguments.
     */
    private String cellPhone;
    /**
     * Keeps the unmasked ID, so the toggle can restore it and the email can carry it whatever the
     * view shows.
     */
    private String memberId;

    /** Blocks long-press and the copy/paste action modes on the field */
    private void disableTextActionMode(EditText editText) {
        // Turning off long-click stops a long-press from starting a selection.
        editText.setLongClickable(false);
        // Returning false from onCreateActionMode keeps the mode from starting, so no copy, cut or
        // paste menu appears. One callback serves both selection and insertion.
        ActionMode.Callback denyCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false; // block
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false; // block
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false; // block
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) { }
        };

        editText.setCustomSelectionActionModeCallback(denyCallback);
        // The insertion mode is the paste menu that appears from the cursor handle, so pasting is
        // blocked as well as copying.
        editText.setCustomInsertionActionModeCallback(denyCallback);
    }

    /**
     * applyService runs in doInBackground off the main thread, and onPostExecute passes its result
     * back on the main thread.
     */
    private void runDeletionRequest() {
        new AsyncTask<String, Integer, ResponseFields>() {
            @Override
            protected ResponseFields doInBackground(String... params) {
                // An empty reason becomes the same fixed placeholder the email body uses, so the
                // server and the email get the same value.
                String reason = reasonInput.getText().toString().length() > 0 ? reasonInput.getText().toString() : "未填寫";

                ApiClient apiClient = new ApiClient("01");
                return apiClient.applyService(reason);
            }

            @Override
            protected void onPostExecute(ResponseFields applyServiceResponse) {
                super.onPostExecute(applyServiceResponse);

                // onPostExecute runs on the UI thread, so the result handler can show dialogs
                // directly.
                handleDeletionResult(applyServiceResponse);
            }
        }.execute(SessionManager.getMid(), SessionManager.getGuid());
    }

    private void handleDeletionResult(ResponseFields response){
        // Status "S" is the only success. A non-"S" status shows its message, and a null response
        // shows the no-response string. The null check comes first so getStatus is only called on
        // a real response.
        if (response != null && response.getStatus().equals("S")) {
            MessageDialogs.show(getActivity(), "已收到您的刪除帳號申請");
            // The settings' logout: the session is cleared and the home tab shown.
            listener.onQuickLogin(SessionManager.getMid());
        } else if (isAdded()) {
            // A refusal that comes after the screen was left is not shown; an accepted request
            // still logs out above.
            MessageDialogs.show(getActivity(), response != null ? response.getMessage() : getString(R.string.MESSAGE_NO_RESPONSE));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_delete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            cellPhone = args.getString("cellPhone");
        }

        // bind views
        nameInput       = view.findViewById(R.id.name_input);
        accountPhoneView = view.findViewById(R.id.account_phone);
        memberIdView    = view.findViewById(R.id.member_id);
        toggleIcon      = view.findViewById(R.id.toggle_icon);
        subjectView     = view.findViewById(R.id.subject_text);
        phoneInput      = view.findViewById(R.id.phone_input);
        reasonInput     = view.findViewById(R.id.reason_input);
        agreeCheck      = view.findViewById(R.id.agree_checkbox);
        agreementText   = view.findViewById(R.id.agreement_text);
        submitButton    = view.findViewById(R.id.submit_button);

        // Only the name and contact phone fields lose copy and paste; the reason field keeps them.
        disableTextActionMode(nameInput);
        disableTextActionMode(phoneInput);

        // show masked phone number
        accountPhoneView.setText(AppUtils.maskMiddle(cellPhone));

        // initialize mask member ID
        String actualId = SessionManager.getGid();
        memberId = actualId;
        // The view gets the masked form while the field keeps the full ID.
        memberIdView.setText(AppUtils.maskTail(actualId));

        // initially disable button
        submitButton.setEnabled(false);

        // toggle eye icon to reveal or hide full ID
        toggleIcon.setOnClickListener(v -> {
            revealed = !revealed;
            // The icon is swapped along with the text so it always matches the state of revealed.
            if (revealed) {
                memberIdView.setText(memberId);
                toggleIcon.setImageResource(R.drawable.ic_visible);
            } else {
                memberIdView.setText(AppUtils.maskTail(memberId));
                toggleIcon.setImageResource(R.drawable.ic_invisible);
            }
        });

        // agreement HTML
        String agreementHtml =
                "<font color='#000000'>請確認您已詳閱並同意</font>" +
                        "<font color='#027E5C'>會員條款</font>" +
                        "<font color='#000000'>，" +
                        "並了解帳號刪除後，將不再保留您的任何資料，且無法協助您恢復帳號。</font>";
        agreementText.setText(Html.fromHtml(agreementHtml));

        // open term webview and check agree checkbox
        agreementText.setOnClickListener(v -> {
            // Ticking the box here fires the checked-change listener, which enables submit even
            // before the terms page is read.
            agreeCheck.setChecked(true);
            {
                String url = "https://terms.example/cdn/member.html";
                WebActivity.openUrlWithTitle(
                        getActivity(),
                        "注意事項",
                        AppUtils.resloveUrl(url),
                        Boolean.TRUE
                );
            }
        });

        // enable/disable submit based on agreement checkbox
        agreeCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
                submitButton.setEnabled(isChecked)
        );

        // handle submit
        submitButton.setOnClickListener(v -> {
            // The tick is checked again at click time; when it is missing, the else branch shakes
            // the view and shows a message.
            if (agreeCheck.isChecked()) {
                // gather fields
                String reason = (reasonInput.getText().toString().length() > 0) ? reasonInput.getText().toString() : "未填寫";
                StringBuilder emailBody = new StringBuilder();
                emailBody.append("會員姓名：").append(nameInput.getText().toString()).append("\n");
                // This takes the masked text shown on screen, not the unmasked cellPhone.
                emailBody.append("欲刪除帳號：").append(accountPhoneView.getText().toString()).append("\n");
                // The full ID goes in, whether or not the toggle has revealed it.
                emailBody.append("欲刪除的會員ID：").append(memberId).append("\n");
                emailBody.append("聯絡電話：").append(phoneInput.getText().toString()).append("\n");
                emailBody.append("刪除原因：").append(reason).append("\n");

                // open email client
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.putExtra(Intent.EXTRA_EMAIL,  new String[]{"service@support.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, subjectView.getText().toString());
                intent.putExtra(Intent.EXTRA_TEXT,    emailBody.toString());
                // ACTION_SENDTO with a bare mailto: URI only resolves to apps that handle email.
                intent.setData(Uri.parse("mailto:"));
                // With no mail app, no email is composed, but the server request below still runs.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }

                // The server request is sent whether or not the user actually sends the email.
                runDeletionRequest();
            } else {
                // shake view
                AnimationManager.animateError(getView());

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_TITLE, "訊息");
                intent.putExtra(Intent.EXTRA_TEXT,  "您尚未同意刪除帳號條款，請先完成閱讀後勾選同意條款(A07)");

                // show message popup
                MessageLightboxActivity.startFromFragment(AccountDeleteFragment.this, 9099, 103, intent);
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // SettingsCallback.
        listener = (SettingsFragment.SettingsCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
