/*
 * Lets the user compose reminders and browse saved ones in a single RecyclerView that swaps
 * between a time-ordered list of notes and grids of choice buttons. The list comes from a
 * CursorLoader on the note table and shows each note's title and its time as today, tomorrow or a
 * date. Composing goes one of two ways: pick a verb, then a noun from a grid chosen for that verb,
 * or switch to free text from the last button. The set button asks the parent My7Fragment to start
 * an activity for a result. onActivityResult then stores the note through DataController,
 * schedules it with SevenAlarmManager and brings the list back, while the fields verb, noun and
 * busy track progress and block repeated actions.
 */
package veldedex.seven.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import veldedex.seven.R;
import veldedex.seven.common.Rule;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.model.My7Note;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.GlobalApplication;
import veldedex.seven.utils.SevenAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class My7NoteFragment extends veldedex.seven.fragment.GAFragment implements View.OnClickListener {

    /**
     * Request code that onActivityResult checks to recognise the returning date and time pick.
     */
    private static final int REQUEST_DATE_TIME = 100;
    /**
     * Sort order for the CursorLoader, so the earliest reminder is listed first.
     */
    private static final String ORDER_CLAUSE = "_time ASC";

    /**
     * Columns read by the list; their order must match _ID_INDEX, _TITLE_INDEX and _TIME_INDEX
     * below.
     */
    private static final String[] PROJECTION = {
            "_id",
            "_title",
            "_time"
    };

    private static final int LOADER_ID = 0;
    private static final int _ID_INDEX = 0;
    private static final int _TITLE_INDEX = 1;
    private static final int _TIME_INDEX = 2;

    private View root;
    private TextView textView;
    private EditText editInput;
    private RecyclerView recyclerView;
    private RecyclerViewCursorAdapter recyclerViewCursorAdapter;
    private ButtonAdapter verbAdapter;
    private ButtonAdapter nounAdapter;
    private String[] verbs;
    private String[] abbreviations;
    /**
     * Composition state: verb null means nothing is picked yet, verb set with noun null means the
     * noun grid is showing, and both set means the note is ready to save; both are reset after a
     * save and on each add press.
     */
    private String verb;
    private String noun;
    private Button buttonSet;
    private Button buttonCancel;
    private ImageView buttonAdd;
    private InputMethodManager inputMethodManager;
    /**
     * Re-entry guard shared by the edit-mode animation and the set button; it is cleared in
     * onResume and when the second edit animation ends or is cancelled.
     */
    private boolean busy;
    /**
     * Posts the delayed keyboard request from the free-text button; onPause removes anything still
     * pending.
     */
    private Handler handler;
    private TextView noData;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled; on any other result the compose views stay as they are, and
        // onResume still clears busy.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_DATE_TIME:
                    // The title must be read here, before editInput is cleared below; if the extra
                    // is missing the time falls back to Long.MIN_VALUE.
                    My7Note my7Note = new My7Note(getReminderTitle(), data.getLongExtra("EXTRA_DEFAULT_DATE", Long.MIN_VALUE));
                    Uri uri = DataController.insertMy7Note(my7Note);
                    // The id is parsed from the last segment of the inserted row's URI, so the
                    // alarm carries the same id the delete button later passes to deleteReminder;
                    // a non-numeric segment makes parseInt throw.
                    my7Note.setId(Integer.parseInt(uri.getLastPathSegment()));
                    SevenAlarmManager.addReminder(my7Note);
                    hideView(buttonSet);
                    showView(buttonAdd);
                    // Empty input means the note was built from buttons, so the cancel button is
                    // hidden and the title text, which had the verb appended, is reset; otherwise
                    // the free-text field is hidden and cleared.
                    if (editInput.getText().toString().trim().isEmpty()) {
                        hideView(buttonCancel);
                        textView.setText(R.string.fragment_my7_note_remind_me);
                    } else {
                        hideView(editInput);
                        editInput.setText("");
                    }
                    // Composing replaced the layout manager with a grid and the adapter with a
                    // ButtonAdapter, so both are restored before the list is shown again.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(recyclerViewCursorAdapter);
                    showView(recyclerView);
                    AnimationManager.animateAdapterChange(recyclerView);
                    noun = null;
                    verb = null;
                    break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        recyclerViewCursorAdapter = new RecyclerViewCursorAdapter();
        // Loaded once; each add press builds a new verb ButtonAdapter from this array.
        verbs = Rule.getMy7NoteString(0,0);
        // Read with the same position as verbs: a verb button at index i stores abbreviations[i],
        // not verbs[i], in the verb field.
        abbreviations = Rule.getMy7NoteString(1,0);
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my7_note, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = view.findViewById(R.id.fragment_my7_note_root);
        buttonSet = (Button) view.findViewById(R.id.fragment_my7_note_set);
        buttonSet.setOnClickListener(this);
        buttonAdd = (ImageView) view.findViewById(R.id.button_add);
        buttonAdd.setOnClickListener(this);
        buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(this);
        textView = (TextView) view.findViewById(R.id.txt_my7_note_title);
        editInput = (EditText) view.findViewById(R.id.edit_my7_note_input);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView_my_note_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(recyclerViewCursorAdapter);
        noData = (TextView) view.findViewById(R.id.fragment_my7_note_no_data);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader keeps the existing loader if one is already registered under LOADER_ID and
        // sends its cursor to these callbacks.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                CursorLoader cursorLoader = null;
                switch (id) {
                    case LOADER_ID:
                        // Null selection and arguments, so every row is loaded, sorted by
                        // ORDER_CLAUSE.
                        cursorLoader = new CursorLoader(getContext(), DatabaseContract.My7NoteTable.buildUri(), PROJECTION, null, null, ORDER_CLAUSE);
                        break;
                }
                return cursorLoader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                switch (loader.getId()) {
                    case LOADER_ID:
                        // Shows or hides the empty-state label depending on the row count; with no
                        // rows, edit mode is switched off, and the swapCursor call below rebinds
                        // the list.
                        if (data.getCount() > 0) {
                            AnimationManager.animateAdapterChange(recyclerView);
                            if (noData.isShown()) {
                                AnimationManager.animateGone(noData);
                            }
                        } else {
                            if (!noData.isShown()) {
                                noData.setVisibility(View.VISIBLE);
                                AnimationManager.animatePop(noData);
                            }
                            recyclerViewCursorAdapter.setShowDeleteButton(false);
                        }
                        // The adapter only keeps this reference and re-reads it on every bind.
                        recyclerViewCursorAdapter.swapCursor(data);
                        break;
                }
            }

            @Override
            public void onLoaderReset(Loader loader) {
                switch (loader.getId()) {
                    case LOADER_ID:
                        // Dropping the reference makes getItemCount return 0, so no later bind
                        // reads a cursor the loader is releasing.
                        recyclerViewCursorAdapter.clean();
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the guard set by the set button once the launched activity returns, whatever its
        // result.
        busy = false;
        sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_memevent_exchange_event))
                .setAction(getString(R.string.ga_buttonpress_action))
                .setValue(0)
                .build());
    }

    @Override
    public void onPause() {
        // Hides the keyboard that the free-text path may have opened.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
        }
        // Cancels a pending keyboard runnable so it cannot run after the fragment is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Edit mode toggles only when the cursor list is showing rather than a button grid, has
        // rows, and no toggle is running; every other case goes to the superclass.
        if ((item.getItemId() == R.id.menu_edit || item.getItemId() == R.id.menu_edit_text) && recyclerView.getAdapter() instanceof RecyclerViewCursorAdapter && recyclerViewCursorAdapter.getItemCount() > 0 && !busy) {
            busy = true;
            // The slide distance equals the delete button's size, making room for the button
            // during the toggle.
            float buttonX = GlobalApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.fragment_my7_delete_button_size);
            AnimatorSet animatorSet = new AnimatorSet();
            // First stage slides the list right with an anticipate curve; when it ends, delete
            // mode is flipped and the list rebound.
            Animator animator1 = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, 0, buttonX);
            animator1.setInterpolator(new AnticipateInterpolator());
            animator1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // notifyDataSetChanged changes the result of getItemViewType, so holders are
                    // recreated with or without the delete view, which onCreateViewHolder decides.
                    recyclerViewCursorAdapter.setShowDeleteButton(!recyclerViewCursorAdapter.isShowDeleteButton());
                    recyclerViewCursorAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Second stage slides the list back with an overshoot; its end or cancellation
            // releases busy.
            Animator animator2 = ObjectAnimator.ofFloat(recyclerView, View.TRANSLATION_X, buttonX, 0);
            animator2.setInterpolator(new OvershootInterpolator());
            animator2.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    busy = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    busy = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // playSequentially starts the return slide only after the first slide, and so the mode
            // flip, has finished.
            animatorSet.playSequentially(animator1, animator2);
            animatorSet.start();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Typed text wins. Otherwise the trimmed verb and noun are joined with no separator, so " Buy"
     * and "milk " give "Buymilk". The result is empty when nothing was picked, and the set button
     * then reports an error.
     */
    private String getReminderTitle() {
        String result = editInput.getText().toString().trim();
        if (result.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            if (verb != null) {
                stringBuilder.append(verb.trim());
            }
            if (noun != null) {
                stringBuilder.append(noun.trim());
            }
            result = stringBuilder.toString();
        }
        return result;
    }

    /**
     * isShown also checks ancestors' visibility, so a view that is already hidden is not animated
     * again.
     */
    private void hideView(View view) {
        if (view.isShown()) {
            AnimationManager.animateGone(view);
        }
    }

    /**
     * Animates only views not already on screen, so repeated calls do not replay the animation.
     */
    private void showView(View view) {
        if (!view.isShown()) {
            AnimationManager.animateVisible(view);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starts composing: the empty label and the add button go away, and the list becomes a
            // 3-column grid of a fresh verb adapter.
            case R.id.button_add:
                AnimationManager.animateAdapterChange(recyclerView);
                if(noData.isShown()) {
                    AnimationManager.animateGone(noData);
                }
                hideView(v);
                verbAdapter = new ButtonAdapter(verbs);
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
                recyclerView.setAdapter(verbAdapter);
                noun = null;
                verb = null;
                break;
            case R.id.button_cancel:
                // Steps back from the noun stage: the cancel label returns to the verb, the verb
                // appended to the title text is removed again, and the noun grid is shown again.
                // replace removes every occurrence of the verb string.
                if (noun != null) {
                    noun = null;
                    AnimationManager.animateAdapterChange(recyclerView);
                    AnimationManager.animateTitleChange(v);
                    ((Button) v).setText(verb);
                    textView.setText(textView.getText().toString().replace(verb, ""));
                    hideView(buttonSet);
                    showView(recyclerView);
                } else {
                    // No noun yet, so the verb is dropped and the verb grid returns.
                    verb = null;
                    AnimationManager.animateAdapterChange(recyclerView);
                    recyclerView.setAdapter(verbAdapter);
                    hideView(v);
                }
                break;
            case R.id.fragment_my7_note_set:
                // busy stops a second launch before onResume resets it.
                if (!busy) {
                    if (!getReminderTitle().isEmpty()) {
                        busy = true;
                        ((My7Fragment) getParentFragment()).startAcitvityOnBehalf(My7NoteFragment.this, 301, REQUEST_DATE_TIME);
                    } else {
                        AnimationManager.animateError(root);
                        Toast.makeText(getContext(), R.string.fragment_my7_note_reminder_title_error, Toast.LENGTH_SHORT).show();
                    }
                }
                // Sent on every set press, including ones blocked by busy or an empty title.
                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_memevent_exchangeclick_event))
                        .setAction(getString(R.string.ga_buttonpress_action))
                        .setValue(0)
                        .build());
                break;
        }
    }

    /**
     * Shows a grid of one button per string; clicks move the verb and noun state forward and use
     * the enclosing fragment's views.
     */
    private class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ViewHolder> {

        private String[] buttonTitles;

        public ButtonAdapter(String[] buttonTitles) {
            super();
            this.buttonTitles = buttonTitles;
        }

        @Override
        public void onBindViewHolder(ButtonAdapter.ViewHolder holder, int position) {
            holder.button.setText(buttonTitles[position]);
        }

        @Override
        public ButtonAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_my7_note_button, parent, false));
        }

        @Override
        public int getItemCount() {
            return this.buttonTitles.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private Button button;

            public ViewHolder(View itemView) {
                super(itemView);
                button = (Button) itemView.findViewById(R.id.btn_my7_note_item);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last button switches to free text input
                        if (getLayoutPosition() + 1 != buttonTitles.length && !editInput.isShown()) {
                            // First pick: the verb comes from abbreviations at the button's
                            // position, and that position also selects the noun list from Rule.
                            if (verb == null) {
                                AnimationManager.animateAdapterChange(recyclerView);
                                verb = abbreviations[getLayoutPosition()];
                                buttonCancel.setText(verb);
                                showView(buttonCancel);
                                // For example, tapping the third verb asks Rule for set 2 at index
                                // 2, so each verb has its own nouns.
                                nounAdapter = new ButtonAdapter(Rule.getMy7NoteString(2, getLayoutPosition()));
                                recyclerView.setAdapter(nounAdapter);
                            } else if (noun == null) {
                                AnimationManager.animateAdapterChange(buttonSet);
                                AnimationManager.animateTitleChange(buttonCancel);
                                noun = buttonTitles[getLayoutPosition()];
                                textView.append(buttonCancel.getText());
                                buttonCancel.setText(noun);
                                hideView(recyclerView);
                                showView(buttonSet);
                            }
                        } else if (verb == null || noun == null) {
                            // The 600 ms delay gives the show animations below time to start
                            // before focus moves and the keyboard toggles; onPause removes the
                            // runnable if it is still pending.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            editInput.requestFocus();
                                            inputMethodManager.toggleSoftInput(0, 0);
                                        }
                                    });
                                }
                            }, 600);
                            // A chosen verb is copied into the input as a starting text and
                            // cleared, so getReminderTitle then uses the typed text.
                            if (verb != null) {
                                editInput.append(verb);
                                verb = null;
                            }
                            hideView(buttonCancel);
                            hideView(recyclerView);
                            showView(editInput);
                            showView(buttonSet);
                        }
                    }
                });
            }
        }
    }

    private class RecyclerViewCursorAdapter extends RecyclerView.Adapter<RecyclerViewCursorAdapter.ViewHolder> {

        private Cursor cursor;
        private boolean showDeleteButton;
        /**
         * View type returned for every row while edit mode is on.
         */
        private static final int SHOW_DELETE_BUTTON = 1;
        private final String DATE_FORMAT = "yyyy/MM/dd";
        private final String TODAY_DATE_FORMAT = getString(R.string.fragment_my7_note_today_date_format);
        private final String TOMORROW_DATE_FORMAT = getString(R.string.fragment_my7_note_tomorrow_date_format);
        /**
         * Five card colours, cycled by row position in onBindViewHolder.
         */
        private int colorCode0 = getResources().getColor(R.color.fragment_my7_note_item_0);
        private int colorCode1 = getResources().getColor(R.color.fragment_my7_note_item_1);
        private int colorCode2 = getResources().getColor(R.color.fragment_my7_note_item_2);
        private int colorCode3 = getResources().getColor(R.color.fragment_my7_note_item_3);
        private int colorCode4 = getResources().getColor(R.color.fragment_my7_note_item_4);
        /**
         * Reused on every bind instead of building new Calendar objects for each row.
         */
        private long delta;
        private Calendar alarmDate = Calendar.getInstance();
        private Calendar currentDate = Calendar.getInstance();

        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public boolean isShowDeleteButton() {
            return showDeleteButton;
        }

        public void setShowDeleteButton(boolean showDeleteButton) {
            this.showDeleteButton = showDeleteButton;
        }

        @Override
        public RecyclerViewCursorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The delete view's visibility is fixed when the holder is created, so switching mode
            // depends on the view type changing.
            ViewHolder viewHolder = new ViewHolder(getLayoutInflater(null).inflate(R.layout.item_my7_note_list, parent, false));
            if (viewType == SHOW_DELETE_BUTTON) {
                viewHolder.delete.setVisibility(View.VISIBLE);
            }
            return viewHolder;
        }

        public void clean() {
            cursor = null;
        }

        @Override
        public int getItemViewType(int position) {
            return showDeleteButton ? SHOW_DELETE_BUTTON : super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (cursor.moveToPosition(position)) {
                // The colour cycles every five rows: position 7 gives 7 % 5 = 2, so colorCode2.
                switch (position % 5) {
                    case 0:
                        holder.cardView.setCardBackgroundColor(colorCode0);
                        break;
                    case 1:
                        holder.cardView.setCardBackgroundColor(colorCode1);
                        break;
                    case 2:
                        holder.cardView.setCardBackgroundColor(colorCode2);
                        break;
                    case 3:
                        holder.cardView.setCardBackgroundColor(colorCode3);
                        break;
                    case 4:
                        holder.cardView.setCardBackgroundColor(colorCode4);
                        break;
                }
                holder.id = cursor.getInt(_ID_INDEX);
                holder.title.setText(cursor.getString(_TITLE_INDEX));
                alarmDate.setTimeInMillis(cursor.getLong(_TIME_INDEX));
                // currentDate becomes 00:00:00 at the start of tomorrow, and delta is the alarm
                // time measured from that point.
                currentDate.setTimeInMillis(System.currentTimeMillis());
                currentDate.add(Calendar.DATE, 1);
                currentDate.set(Calendar.HOUR_OF_DAY, 0);
                currentDate.set(Calendar.MINUTE, 0);
                currentDate.set(Calendar.SECOND, 0);
                delta = alarmDate.getTimeInMillis() - currentDate.getTimeInMillis();
                String timeText;
                // For example, with now at 15:00: an alarm today at 20:00 gives delta of −4 h;
                // tomorrow at 09:00 gives +9 h, below one day; the day after at 08:00 gives +32 h,
                // so yyyy/MM/dd is used.
                if (delta < DateUtils.DAY_IN_MILLIS) {
                    //delta < 0代表是今天, >=0代表是明天
                    if (delta < 0) {
                        // Both today and tomorrow format strings take the hour and then the minute
                        // as arguments.
                        timeText = String.format(TODAY_DATE_FORMAT, alarmDate.get(Calendar.HOUR_OF_DAY), alarmDate.get(Calendar.MINUTE));
                    } else {
                        timeText = String.format(TOMORROW_DATE_FORMAT, alarmDate.get(Calendar.HOUR_OF_DAY), alarmDate.get(Calendar.MINUTE));
                    }
                } else {
                    timeText = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(alarmDate.getTime());
                }
                holder.time.setText(timeText);
            }
        }

        @Override
        public int getItemCount() {
            // Zero before the first load and after clean, so no bind is attempted without a
            // cursor.
            return cursor == null ? 0 : cursor.getCount();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private CardView cardView;
            private TextView title;
            private TextView time;
            private View delete;
            /**
             * Set on each bind, so the delete listener always acts on the row currently shown.
             */
            private int id;

            public ViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.card_view);
                title = (TextView) itemView.findViewById(R.id.txt_my_note_title);
                time = (TextView) itemView.findViewById(R.id.txt_my_note_time);
                delete = itemView.findViewById(R.id.fragment_my7_preorder_delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The alarm is cancelled first and the row deleted second; the list
                        // changes only when the loader delivers a new cursor.
                        SevenAlarmManager.deleteReminder(id);
                        DataController.deleteMy7NoteById(id);
                    }
                });
            }
        }
    }

}
