/*
 * Runs a three-reel slot game screen. A CursorLoader reads every game row, and a background task
 * groups the rows by tab into left, middle and right reel lists. The result fills up to four radio
 * tabs, and checking a tab slides the three AdapterViewFlipper reels out and back in with that
 * tab's lists. A shake of the accelerometer or a tap on the reel background starts all reels, and
 * a Handler then stops them left to right at random delays. The last stop either sums the shown
 * items' calories and prices or, when all three reels show the jackpot item, offers a gift button
 * that requests the gift over the network. The busy, resultCleared and giftButtonShowed flags, the
 * shake buffer and the Handler are shared by these paths, and a local broadcast receiver armed
 * from the gift button queries the jackpot once on ACTION_JACKPOT.
 */
package veldedex.seven.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;

import veldedex.seven.R;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.activity.lightbox.WebLightboxActivity;
import veldedex.seven.common.WebController;
import veldedex.seven.common.model.JackpotResponse;
import veldedex.seven.common.model.game.GameGiftResponse;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.model.GameType;
import veldedex.seven.model.SlotItem;
import veldedex.seven.utils.AnimationManager;
import veldedex.seven.utils.GlobalApplication;
import app.core2.AppLog;
import veldedex.seven.utils.AppUtils;
import veldedex.seven.utils.VolleySingleton;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

public class GameFragment extends GAFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent action that the broadcast receiver built in onCreate listens for, through
     * LocalBroadcastManager, while it is registered.
     */
    public static final String ACTION_JACKPOT = "ACTION_JACKPOT";

    // BEGIN: Request constants
    private static final int REQUEST_MESSAGE = 101;
    /**
     * Request code that onActivityResult acts on: an OK result for it asks the host to log the
     * user out again.
     */
    private static final int REQUEST_RELOGOUT = 102;
    // END: Request constants

    // BEGIN: Interval constants
    private static final int SLOW_INTERVAL = 150;
    /**
     * Values handed to setSpeed. A stronger shake picks a smaller value, so 150 goes with the
     * weakest shake band and 100 with the strongest.
     */
    private static final int NORMAL_INTERVAL = 125;
    private static final int FAST_INTERVAL = 100;
    // END: Interval constants

    // BEGIN: Shake detection constants
    private static final int NUM_OF_SAMPLES = 10;
    /**
     * Passed to SensorManager.registerListener as the sampling period, where 1 equals
     * SensorManager.SENSOR_DELAY_GAME.
     */
    private static final int SAMPLING_INTERVAL = 1;
    /**
     * Bands for the summed movement of the last ten samples: above 80 and below 90 is slow, from
     * 90 up to below 100 is normal, and 100 or more is fast. A sum of 80 or less starts nothing.
     */
    private static final float SHAKE_THRESHOLD_LOW = 80.0f;
    private static final float SHAKE_THRESHOLD_NORMAL = 90.0f;
    private static final float SHAKE_THRESHOLD_HIGH = 100.0f;
    // END: Shake detection constants

    // BEGIN: Slot index constants
    private static final int LEFT_SLOT_INDEX = 1;
    /**
     * Category values from the cursor that sortSlotItems routes to the left, middle or right reel
     * list. Rows with any other category are dropped.
     */
    private static final int MID_SLOT_INDEX = 2;
    private static final int RIGHT_SLOT_INDEX = 3;
    // END: Slot index constants

    // BEGIN: Loader constants
    private static final int LOADER_ID = 0;
    // END: Loader constants

    // BEGIN: Data fetch constants
    private static final String[] PROJECTION = {
            "_name",
            "_calories",
            "_price",
            "_image_url",
            "_category",
            "_game_type",
            "_event_type"
    };

    /**
     * Column positions into PROJECTION, so each one must match the order of that array.
     */
    private static final int _NAME_INDEX = 0;
    private static final int _CALORIES_INDEX = 1;
    private static final int _PRICE_INDEX = 2;
    private static final int _IMAGE_URL_INDEX = 3;
    private static final int _CATEGORY_INDEX = 4;
    private static final int _GAME_TYPE_INDEX = 5;
    private static final int __TYPE_INDEX = 6;
    // END: Data fetch constants

    // BEGIN: Variables
    private int lastSelectedTab = -1; // For recording last click
    /**
     * Number of game tab types found in onCreate, used only to size the map built while parsing.
     */
    private int tabsCount;
    /**
     * Filled from the tab type list in onCreate. Any of them stays null when there are fewer than
     * four types, and then no cursor row can match that tab.
     */
    private String rightTabText, midTabText, leftTabText, onAirTabText; // Tabs' text
    /**
     * Created in onCreate with no looper argument, so its runnables (reel stops and the delayed
     * toggle) run on the thread that created it. onPause drops all of them.
     */
    private Handler handler;
    private Drawable questionMark;
    private String jackpotId;
    private String goodiesEventId, title;
    /**
     * Parsed per-tab reel lists, set in the parse task's onPostExecute. Each is null when its tab
     * had no rows.
     */
    private GameType left, mid, right, onAir; // Game data

    // Jackpot
    private SlotItem jackpot;
    private boolean outOfStock;

    /**
     * Makes onResume start the loader only once for this fragment instance.
     */
    private boolean initialized;
    private boolean giftButtonShowed;
    /**
     * True while calories and price show the question-mark placeholder. It is set false when the
     * Sleeper writes a result and true again in clearResult.
     */
    private boolean resultCleared = true;
    /**
     * Set in onCreate when the fourth type from the end of the tab list has type "sp" in any case.
     */
    private boolean isSp;
    /**
     * True from a tab change until the first reel's slide-out animation ends or is cancelled.
     * While true, further tab changes are reverted.
     */
    private boolean busy;

    // Motion sensor
    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener sensorEventListener;

    // Motion sensor value
    private float x, y, z, delta, sum;

    // Buffer for motion data
    private Queue<Float> queue;

    // AsyncTasks
    private AsyncTask<Void, Void, GameGiftResponse> gameGiftTask;
    private AsyncTask<Void, Void, Map<String, GameType>> parseDataTask;
    private AsyncTask<Void, Void, JackpotResponse> queryJackpotTask;

    // BroadcastReceiver that queries the jackpot on ACTION_JACKPOT
    private BroadcastReceiver broadcastReceiver;

    // Callback
    private FragmentCallback fragmentCallback;

    // Adapter
    private SlotAdapter leftAdapter;
    private SlotAdapter midAdapter;
    private SlotAdapter rightAdapter;

    // Web controller
    private WebController webController;

    // Views
    private AdapterViewFlipper leftSlot, midSlot, rightSlot; // Slots
    /**
     * Its selected state marks the on-air tab, and after parsing it gets the tap-to-spin click
     * listener.
     */
    private View slotsBackground;
    private RadioButton onAirTab, leftTab, midTab, rightTab;
    private RadioGroup radioGroup;
    private TextView calories, price;
    private Button giftButton;
    private View gameResult, giftImage;
    private TextView moreInfo;
    // END: Variables

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_RELOGOUT with RESULT_OK has an effect, and every other request code or
        // result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_RELOGOUT:
                    fragmentCallback.gameFragmentReLogout();
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement FragmentCallback, or this cast throws ClassCastException
        // during attach.
        fragmentCallback = (FragmentCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rolling window of the last NUM_OF_SAMPLES movement deltas, and sum always equals the
        // total of the values it holds.
        queue = new ArrayDeque<>(NUM_OF_SAMPLES);

        // BEGIN: Motion sensor configuration
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without an accelerometer. It is passed as-is to registerListener
        // in onResume and elsewhere.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Until the parse task has checked a tab the reels have no data, so readings are
                // ignored and the window is not filled.
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    return;
                }

                // Movement since the previous reading is the sum of absolute changes on the three
                // axes. For example, a change from (0, 9.8, 0) to (3, 6.8, 1) gives 3 + 3 + 1 = 7.
                delta = Math.abs(event.values[0] - x)
                        + Math.abs(event.values[1] - y)
                        + Math.abs(event.values[2] - z);
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];

                // Adjust average
                sum += delta;

                // Check the size of the queue
                if (queue.size() < NUM_OF_SAMPLES) {
                    // The new delta was added to sum above. When the window is full, the oldest
                    // value is subtracted as it is removed, so sum always covers exactly the
                    // values in the queue.
                    queue.offer(delta); // If not full, insert a new item at the tail of this queue
                } else {
                    // If full, remove head element
                    sum -= queue.poll();
                    // And insert a new item at the tail of this queue
                    queue.offer(delta);
                }

                // If shaking
                if (sum > SHAKE_THRESHOLD_LOW) {
                    // For example, ten samples of 8.5 give a sum of 85, which is above 80 and
                    // below 90, so the reels get SLOW_INTERVAL and the host gets strength 2.0. Ten
                    // samples of 9.5 give 95 and the normal band.
                    if (sum < SHAKE_THRESHOLD_NORMAL) {
                        setSpeed(SLOW_INTERVAL);
                        fragmentCallback.gameFragmentShake(2.0f);
                    } else if (sum < SHAKE_THRESHOLD_HIGH) {
                        setSpeed(NORMAL_INTERVAL);
                        fragmentCallback.gameFragmentShake(2.5f);
                    } else {
                        setSpeed(FAST_INTERVAL);
                        fragmentCallback.gameFragmentShake(3.0f);
                    }

                    if (!resultCleared) {
                        clearResult();
                    }

                    if (giftButtonShowed) {
                        hideGiftButton();
                    }

                    // toggleFlip unregisters this listener when it starts the reels, so no further
                    // shake reaches here until the Sleeper registers it again after the last reel
                    // stops.
                    toggleFlip();

                    // Clear variables
                    x = y = z = delta = sum = 0;
                    queue.clear();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // END: Motion sensor configuration

        // Check jackpot existence
        outOfStock = DataController.getPreference().getBoolean("JACKPOT_OUT_OF_STOCK", false);
        // The id that the jackpot query in the broadcast receiver sends. It is read once here, so
        // a later change to the preference is not seen by this fragment.
        jackpotId = DataController.getPreference().getString("JACKPOT_ID", null);

        // Query all tabs
        final veldedex.seven.common.model.pojo.GameType[] types = DataController.queryGameTabTypeList();
        // Walks the types from the last one backwards: with types [A, B, C, D], right gets D, mid
        // gets C, left gets B and on-air gets A. Types before the fourth from the end are ignored.
        tabsCount = types.length;
        for (int i = types.length - 1; i >= 0; i--) {
            if (rightTabText == null) {
                rightTabText = types[i].getTag();
            } else if (midTabText == null) {
                midTabText = types[i].getTag();
            } else if (leftTabText == null) {
                leftTabText = types[i].getTag();
            } else if (onAirTabText == null) {
                onAirTabText = types[i].getTag();
                // Check if SP tab and get sp event id
                if (types[i].getType().equalsIgnoreCase("sp")) {
                    // Only the on-air slot is checked for the "sp" type, and its gift id becomes
                    // the event id sent with game gift requests.
                    isSp = true;
                    goodiesEventId = types[i].getGiftId();
                }
            }
        }

        // BEGIN: Miscellaneous
        handler = new Handler();
        // Placeholder drawable that clearResult puts beside calories and price, and that
        // QuestionMarkAdapter returns as its item.
        questionMark = getResources().getDrawable(R.drawable.ic_questionmark_display_game);
        // END: Miscellaneous

        // Web controller
        webController = new WebController("01");

        // Title passed with jackpot and gift messages shown to the user.
        title = getString(R.string.toolbar_title_game);

        // One-shot receiver. Each broadcast replaces any jackpot query still pending or running
        // with a new one, then unregisters itself, so it handles at most one broadcast per
        // registration. The gift button registers it, and onStart and onDetach remove it.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.logInfo("GameFragment", "GameFragment onReceive");
                // Check AsyncTask status
                if (queryJackpotTask != null) {
                    // AsyncTask.cancel(true) also interrupts a running doInBackground, and a
                    // cancelled task never reaches onPostExecute.
                    AsyncTask.Status status = queryJackpotTask.getStatus();

                    // Cancel AsyncTask that is running or is about to run
                    if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                        queryJackpotTask.cancel(true);
                    }
                }

                queryJackpotTask = new AsyncTask<Void, Void, JackpotResponse>() {

                    @Override
                    protected JackpotResponse doInBackground(Void... params) {
                        // AsyncTask canceled
                        if (isCancelled()) {
                            return null;
                        }

                        // Runs off the main thread and returns whatever the web controller gives
                        // for the stored jackpot id.
                        return webController.queryJackpot(jackpotId);
                    }

                    @Override
                    protected void onPreExecute() {
                        // If no network access, cancel this AsyncTask
                        if (!AppUtils.isNetworkConnected()) {
                            // Cancelling here still lets doInBackground start, but isCancelled is
                            // then true, so it returns null at once and onPostExecute is skipped.
                            MessageLightboxActivity.startWithFlag(getActivity(), REQUEST_MESSAGE);
                            cancel(true);
                        }
                    }

                    @Override
                    protected void onPostExecute(JackpotResponse response) {
                        // Check if response is valid
                        if (response.isSuccess()) {
                            // Remaining stock is stock minus given. For example, stock 5 and given
                            // 5 gives 0, which counts as out of stock, and so does any negative
                            // value.
                            boolean outOfStock = response.getStock() - response.getGiven() <= 0;

                            DataController.insertJackpotInfo(outOfStock, response.getGiftId());

                            // Only an in-stock jackpot is stored and reported to the host as a won
                            // gift. Otherwise a message lightbox is shown instead.
                            if (!outOfStock) {
                                DataController.insertJackpot(response);
                                fragmentCallback.gameFragmentGetGift(title, response.getName());
                            } else {
                                MessageLightboxActivity.startWithFlag(getActivity(), 107);
                            }
                        } else {
                            AppLog.logError("GameFragment", "WebService error: " + response.getMessage());
                        }
                    }
                }.execute();

                // No longer receive the broadcast
                LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).unregisterReceiver(this);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached here, and the views are looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_game, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // BEGIN: TextView
        calories = (TextView) view.findViewById(R.id.fragment_game_calories);
        // These two fields show either the summed result of a spin or the question-mark
        // placeholder.
        price = (TextView) view.findViewById(R.id.fragment_game_price);
        // END: TextView

        // BEGIN: Slot configuration
        leftAdapter = new SlotAdapter();
        midAdapter = new SlotAdapter();
        rightAdapter = new SlotAdapter();
        // All three reels share one placeholder adapter until the first tab change swaps in the
        // real per-reel adapters.
        final QuestionMarkAdapter questionMarkAdapter = new QuestionMarkAdapter();

        leftSlot = (AdapterViewFlipper) view.findViewById(R.id.fragment_game_slot_left);
        leftSlot.setAdapter(questionMarkAdapter);
        midSlot = (AdapterViewFlipper) view.findViewById(R.id.fragment_game_slot_mid);
        midSlot.setAdapter(questionMarkAdapter);
        rightSlot = (AdapterViewFlipper) view.findViewById(R.id.fragment_game_slot_right);
        rightSlot.setAdapter(questionMarkAdapter);
        // END: Slot configuration

        // BEGIN: Button configuration
        moreInfo = (TextView) view.findViewById(R.id.fragment_game_more_info);
        slotsBackground = view.findViewById(R.id.fragment_game_slots_background);

        gameResult = view.findViewById(R.id.fragment_game_result);
        giftImage = view.findViewById(R.id.fragment_game_gift_image);
        giftButton = (Button) view.findViewById(R.id.fragment_game_gift_button);

        onAirTab = (RadioButton) view.findViewById(R.id.fragment_game_tab_on_air);
        leftTab = (RadioButton) view.findViewById(R.id.fragment_game_tab_left);
        midTab = (RadioButton) view.findViewById(R.id.fragment_game_tab_mid);
        rightTab = (RadioButton) view.findViewById(R.id.fragment_game_tab_right);

        // BEGIN: Configure radio group listener
        radioGroup = (RadioGroup) view.findViewById(R.id.fragment_game_buttons);
        // RadioGroup.check calls this listener too, so the checks made in the parse task's
        // onPostExecute also run this path.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A tab change while the reels spin or slide is undone by checking the tab whose
                // data is on the reels. That re-enters this listener with the old id.
                if (isFlipping() || busy) {
                    group.check(lastSelectedTab);
                } else {
                    // Cleared by the first reel animator that ends or is cancelled in
                    // animateDataChange.
                    busy = true;

                    // If no network access, show dialog
                    if (!AppUtils.isNetworkConnected()) {
                        // Only a message is shown, and the tab change still goes ahead with the
                        // data already loaded.
                        MessageLightboxActivity.startWithFlag(getActivity(), REQUEST_MESSAGE);
                    }

                    // The placeholder adapters are replaced once. Later tab changes keep the same
                    // three SlotAdapters and only swap their lists.
                    if (leftSlot.getAdapter() instanceof QuestionMarkAdapter
                            || midSlot.getAdapter() instanceof QuestionMarkAdapter
                            || rightSlot.getAdapter() instanceof QuestionMarkAdapter) {
                        leftSlot.setAdapter(leftAdapter);
                        midSlot.setAdapter(midAdapter);
                        rightSlot.setAdapter(rightAdapter);
                    }

                    // Check which tab pressed
                    switch (checkedId) {
                        // Only the on-air tab passes true, which selects the reel background. The
                        // other tabs clear that selection.
                        case R.id.fragment_game_tab_on_air:
                            AnimationManager.animateTabCheck(onAirTab);
                            animateDataChange(true, checkedId, onAir);
                            break;
                        case R.id.fragment_game_tab_left:
                            AnimationManager.animateTabCheck(leftTab);
                            animateDataChange(false, checkedId, left);
                            break;
                        case R.id.fragment_game_tab_mid:
                            AnimationManager.animateTabCheck(midTab);
                            animateDataChange(false, checkedId, mid);
                            break;
                        case R.id.fragment_game_tab_right:
                            AnimationManager.animateTabCheck(rightTab);
                            animateDataChange(false, checkedId, right);
                            break;
                    }

                    // Any shown result or gift button belongs to the previous tab, so both are
                    // reset after switching.
                    clearResult();

                    if (giftButtonShowed) {
                        hideGiftButton();
                        giftButtonShowed = false;
                    }
                }
            }
        });
        // END: Configure radio group listener
        // END: Button configuration

        // BEGIN: Miscellaneous configuration
        view.findViewById(R.id.fragment_game_marquee).setSelected(true);
        // END: Miscellaneous configuration
    }

    private boolean isFlipping() {
        // True if any of the three reels is still flipping. The reels stop one at a time, so this
        // stays true until the right reel stops.
        return leftSlot.isFlipping() || midSlot.isFlipping() || rightSlot.isFlipping();
    }

    // BEGIN: Convenience methods
    private void animateDataChange(boolean redBackground, final int radioButtonId, final GameType gameType) {
        // Records the tab before the animation so that a tab change rejected during it reverts to
        // this one.
        slotsBackground.setSelected(redBackground);
        lastSelectedTab = radioButtonId;

        // BEGIN: Left slot animator
        Animator leftAnimator = ObjectAnimator.ofFloat(leftSlot, View.TRANSLATION_Y, 0, -leftSlot.getHeight());
        // Each reel slides up by its own height, gets its new list at the end, and then slides in
        // from below over 150 ms. The cancel path does the same, so the lists are swapped either
        // way.
        leftAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A null gameType makes this line throw, so only tabs whose data was parsed may be
                // checked.
                leftAdapter.swapData(gameType.getLeft());

                Animator animator = ObjectAnimator.ofFloat(leftSlot, View.TRANSLATION_Y, leftSlot.getHeight(), 0);
                animator.setDuration(150).setInterpolator(new DecelerateInterpolator());
                animator.start();

                // The three reel animators share one AnimatorSet, so the first of them to finish
                // clears busy for all.
                if (busy) {
                    busy = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                leftAdapter.swapData(gameType.getLeft());

                Animator animator = ObjectAnimator.ofFloat(leftSlot, View.TRANSLATION_Y, leftSlot.getHeight(), 0);
                animator.setDuration(150).setInterpolator(new DecelerateInterpolator());
                animator.start();

                if (busy) {
                    busy = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Do nothing
            }
        });
        // END: Left slot animator

        // BEGIN: Middle slot animator
        Animator midAnimator = ObjectAnimator.ofFloat(midSlot, View.TRANSLATION_Y, 0, -midSlot.getHeight());
        // Same slide-out, swap and slide-in sequence as the left reel, for the middle list.
        midAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                midAdapter.swapData(gameType.getMid());

                Animator animator = ObjectAnimator.ofFloat(midSlot, View.TRANSLATION_Y, midSlot.getHeight(), 0);
                animator.setDuration(150).setInterpolator(new DecelerateInterpolator());
                animator.start();

                if (busy) {
                    busy = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                midAdapter.swapData(gameType.getMid());

                Animator animator = ObjectAnimator.ofFloat(midSlot, View.TRANSLATION_Y, midSlot.getHeight(), 0);
                animator.setDuration(150).setInterpolator(new DecelerateInterpolator());
                animator.start();

                if (busy) {
                    busy = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Do nothing
            }
        });
        // END: Middle slot animator

        // BEGIN: Right slot animator
        Animator rightAnimator = ObjectAnimator.ofFloat(rightSlot, View.TRANSLATION_Y, 0, -rightSlot.getHeight());
        // Same sequence again for the right list. The order in which the three listeners fire only
        // decides which one clears busy.
        rightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rightAdapter.swapData(gameType.getRight());

                Animator animator = ObjectAnimator.ofFloat(rightSlot, View.TRANSLATION_Y, rightSlot.getHeight(), 0);
                animator.setDuration(150).setInterpolator(new DecelerateInterpolator());
                animator.start();

                if (busy) {
                    busy = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                rightAdapter.swapData(gameType.getRight());

                Animator animator = ObjectAnimator.ofFloat(rightSlot, View.TRANSLATION_Y, rightSlot.getHeight(), 0);
                animator.setDuration(150).setInterpolator(new DecelerateInterpolator());
                animator.start();

                if (busy) {
                    busy = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Do nothing
            }
        });
        // END: Right slot animator

        AnimatorSet animatorSet = new AnimatorSet();
        // The three slide-outs start together and share the accelerating interpolator and 150 ms
        // duration set on the set.
        animatorSet.playTogether(leftAnimator, midAnimator, rightAnimator);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.setDuration(150).start();
    }

    /**
     * Does nothing when the placeholder is already shown, so callers can call it freely. Otherwise
     * it empties both texts, puts the question mark back and pops both views.
     */
    private void clearResult() {
        if (!resultCleared) {
            calories.setText("");
            price.setText("");

            calories.setCompoundDrawablesWithIntrinsicBounds(questionMark, null, null, null);
            price.setCompoundDrawablesWithIntrinsicBounds(questionMark, null, null, null);

            AnimationManager.animatePop(calories);
            AnimationManager.animatePop(price);

            resultCleared = true;
        }
    }

    /**
     * The gift image becomes invisible, the button gone, and the result area is shown again.
     */
    private void hideGiftButton() {
        if (giftImage.isShown()) {
            AnimationManager.animateInvisible(giftImage);
        }

        if (giftButton.isShown()) {
            AnimationManager.animateGone(giftButton);

        }

        if (!gameResult.isShown()) {
            gameResult.setVisibility(View.VISIBLE);
            AnimationManager.animatePop(gameResult);
        }

        // Also reset here, so callers that set giftButtonShowed to false again after this call
        // change nothing.
        giftButtonShowed = false;
    }
    // END: Convenience methods

    // BEGIN: Lifecycle methods
    @Override
    public void onStart() {
        // Drops a receiver registration left from before the fragment was stopped. A registration
        // made by the gift button lasts until the next onStart, the first broadcast or onDetach,
        // whichever comes first.
        super.onStart();

        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered again on every resume because onPause removes it.
        sensorManager.registerListener(sensorEventListener, sensor, SAMPLING_INTERVAL);

        // The loader is started once. After that, LoaderManager delivers new cursors to
        // onLoadFinished by itself.
        if (!initialized) {
            initialized = true;
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        }

        sendAnalyticsScreenMsg(getString(R.string.ga_moreservice_swingslite_screen_name),
                new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        // Stopping the reels and then clearing the Handler drops any pending Sleeper or delayed
        // toggle. A spin cut short by a pause therefore ends with no result and leaves the
        // previous result area as it was.
        sensorManager.unregisterListener(sensorEventListener);

        if (isFlipping()) {
            leftSlot.stopFlipping();
            midSlot.stopFlipping();
            rightSlot.stopFlipping();
        }

        // Remove Runnables from the message queue
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onStop() {
        // Only the flag is reset here, and the gift views keep their visibility.
        if (giftButtonShowed) {
            giftButtonShowed = false;
        }

        // Cancel tasks
        if (parseDataTask != null) {
            // Check AsyncTask status
            AsyncTask.Status status = parseDataTask.getStatus();

            // Cancel AsyncTask that is running or is about to run
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                parseDataTask.cancel(true);
            }
        }

        if (queryJackpotTask != null) {
            // Check AsyncTask status
            AsyncTask.Status status = queryJackpotTask.getStatus();

            // Cancel AsyncTask that is running or is about to run
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                queryJackpotTask.cancel(true);
            }
        }

        if (gameGiftTask != null) {
            AsyncTask.Status status = gameGiftTask.getStatus();

            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                gameGiftTask.cancel(true);
            }
        }

        // Cancel web requests
        if (webController.isRunning()) {
            // Ends any web call still in progress for the tasks cancelled above.
            webController.cancelOperation();
        }

        super.onStop();
    }

    @Override
    public void onDetach() {
        // Final removal of the receiver. Unregistering a receiver that is not registered has no
        // effect in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).unregisterReceiver(broadcastReceiver);

        super.onDetach();
    }
    // END: Lifecycle methods

    // BEGIN: LoaderManager.LoaderCallbacks<Cursor> methods
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads every row of the game table with the listed columns, with no selection and no sort
        // order.
        return new CursorLoader(getContext(),
                DatabaseContract.GameTable.buildUri(),
                PROJECTION,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // The listener is set on each load, replacing the previous one, and opens a web lightbox
        // with the lucky draw page.
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebLightboxActivity.showDialog(getActivity(),
                        getString(R.string.lightbox_lucky_draw_title),
                        "http://m.service.example/luckydraw.htm");
            }
        });

        // A parse of an older cursor still pending or running is cancelled, so only the newest
        // cursor updates the tabs.
        if (parseDataTask != null) {
            // Check AsyncTask status
            AsyncTask.Status status = parseDataTask.getStatus();

            // Cancel AsyncTask that is running or is about to run
            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                parseDataTask.cancel(true);
            }
        }

        parseDataTask = new AsyncTask<Void, Void, Map<String, GameType>>() {
            @Override
            protected Map<String, GameType> doInBackground(Void... params) {
                // Keyed by tab text. A tab whose text matched no row gets no entry.
                Map<String, GameType> gameTypes = new HashMap<>(tabsCount);
                GameType right = null, mid = null, left = null, onAir = null;

                // The cursor is read on the background thread. moveToPosition returns false past
                // the last row, which ends the loop. A task cancelled for a newer cursor may find
                // this one closed under it, and then ends quietly.
                try {
                // Cancellation is checked once per row, so a cancelled parse stops at the next row
                // and returns null.
                for (int i = 0; data.moveToPosition(i); i++) {
                    // AsyncTask canceled
                    if (isCancelled()) {
                        gameTypes = null;
                        return gameTypes;
                    }

                    SlotItem slotItem;
                    String type;

                    // The game type column decides the tab, and rows matching no tab text are
                    // skipped. Each tab's GameType is created on its first matching row.
                    type = data.getString(_GAME_TYPE_INDEX);
                    slotItem = new SlotItem(data.getString(_NAME_INDEX),
                            data.getInt(_CALORIES_INDEX),
                            data.getInt(_PRICE_INDEX),
                            data.getString(_IMAGE_URL_INDEX),
                            data.getInt(_CATEGORY_INDEX));

                    if (type.equals(rightTabText)) {
                        if (right == null) {
                            right = new GameType();
                        }
                        sortSlotItems(right, slotItem);
                    } else if (type.equals(midTabText)) {
                        if (mid == null) {
                            mid = new GameType();
                        }
                        sortSlotItems(mid, slotItem);
                    } else if (type.equals(leftTabText)) {
                        if (left == null) {
                            left = new GameType();
                        }
                        sortSlotItems(left, slotItem);
                    } else if (type.equals(onAirTabText)) {
                        if (onAir == null) {
                            onAir = new GameType();
                        }
                        sortSlotItems(onAir, slotItem);
                    }
                }
                } catch (RuntimeException e) {
                    // A failure after cancellation is treated as the normal end of a cancelled
                    // parse. Any other failure is rethrown.
                    if (isCancelled()) {
                        return null;
                    }
                    throw e;
                }

                // Only tabs that received at least one row are added, so gameTypes.get returns
                // null for the rest.
                if (right != null) {
                    gameTypes.put(rightTabText, right);
                }

                if (mid != null) {
                    gameTypes.put(midTabText, mid);
                }

                if (left != null) {
                    gameTypes.put(leftTabText, left);
                }

                if (onAir != null) {
                    gameTypes.put(onAirTabText, onAir);
                }

                return gameTypes;
            }

            @Override
            protected void onPostExecute(Map<String, GameType> gameTypes) {
                // Slide distance for showing or hiding tabs, equal to the top tab height.
                final float distance = getResources().getDimensionPixelSize(R.dimen.top_tabs_height);

                // The fields are assigned before any tab is checked below, so the checked-change
                // listener animates the new lists.
                right = gameTypes.get(rightTabText);
                mid = gameTypes.get(midTabText);
                left = gameTypes.get(leftTabText);
                onAir = gameTypes.get(onAirTabText);

                // BEGIN: Configure OnAir
                if (onAir != null && onAir.getLeft().size() > 0
                        && onAir.getMid().size() > 0
                        && onAir.getRight().size() > 0) {
                    // Sentinel item compared against in getItemViewType and in the Sleeper. A new
                    // one is made on each parse and placed first in all three on-air lists.
                    jackpot = new SlotItem("Jackpot", 0, 0, null, 0);

                    // Insert jackpot at the beginning of the list
                    onAir.getLeft().add(0, jackpot);
                    onAir.getMid().add(0, jackpot);
                    onAir.getRight().add(0, jackpot);

                    onAirTab.setText(onAirTabText);

                    // Tabs are tried in the order on-air, left, middle, right, and the first
                    // usable one is checked when none is. When a tab is already checked, its reels
                    // keep their current lists until the user picks a tab.
                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                        radioGroup.check(R.id.fragment_game_tab_on_air);
                    }

                    // A tab is usable only when all three of its lists hold at least one item.
                    // Unusable tabs are slid out of view.
                    if (!onAirTab.isShown()) {
                        AnimationManager.animateTabPop(onAirTab, distance);
                    }
                } else {
                    AnimationManager.animateTabUnPop(onAirTab, distance);
                }
                // END: Configure OnAir

                // BEGIN: Configure left slot
                if (left != null && left.getLeft().size() > 0
                        && left.getMid().size() > 0
                        && left.getRight().size() > 0) {
                    // The jackpot insert already gives each on-air list at least two items. The
                    // other tabs need this padding so that a one-item list still has two views to
                    // flip between.
                    validateSlotItems(left.getLeft(), left.getMid(), left.getRight());

                    leftTab.setText(leftTabText);

                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                        radioGroup.check(R.id.fragment_game_tab_left);
                    }

                    if (!leftTab.isShown()) {
                        AnimationManager.animateTabPop(leftTab, distance);
                    }
                } else {
                    AnimationManager.animateTabUnPop(leftTab, distance);
                }
                // END: Configure left slot

                // BEGIN: Configure middle slot
                if (mid != null && mid.getLeft().size() > 0
                        && mid.getMid().size() > 0
                        && mid.getRight().size() > 0) {
                    validateSlotItems(mid.getLeft(), mid.getMid(), mid.getRight());

                    midTab.setText(midTabText);

                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                        radioGroup.check(R.id.fragment_game_tab_mid);
                    }

                    if (!midTab.isShown()) {
                        AnimationManager.animateTabPop(midTab, distance);
                    }
                } else {
                    AnimationManager.animateTabUnPop(midTab, distance);
                }
                // END: Configure middle slot

                // BEGIN: Configure right slot
                if (right != null && right.getLeft().size() > 0
                        && right.getMid().size() > 0
                        && right.getRight().size() > 0) {
                    validateSlotItems(right.getLeft(), right.getMid(), right.getRight());

                    rightTab.setText(rightTabText);

                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                        radioGroup.check(R.id.fragment_game_tab_right);
                    }

                    if (!rightTab.isShown()) {
                        AnimationManager.animateTabPop(rightTab, distance);
                    }
                } else {
                    AnimationManager.animateTabUnPop(rightTab, distance);
                }
                // END: Configure right slot

                if (radioGroup.getCheckedRadioButtonId() != -1) {
                    // Attached only when some tab is checked. A tap behaves like a shake of normal
                    // strength and is ignored while the reels flip.
                    slotsBackground.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isFlipping()) {
                                sendAnalyticsEventMsg(new HitBuilders.EventBuilder()
                                        .setCategory(getString(R.string.ga_moreservice_swingsclick_event))
                                        .setAction(getString(R.string.ga_buttonpress_action))
                                        .setValue(0)
                                        .build());

                                // A tap always uses the normal interval and strength 2.5, whatever
                                // the last shake was.
                                setSpeed(NORMAL_INTERVAL);
                                fragmentCallback.gameFragmentShake(2.5f);

                                if (!resultCleared) {
                                    clearResult();
                                }

                                if (giftButtonShowed) {
                                    hideGiftButton();
                                }

                                toggleFlip();

                                // Clear variables
                                x = y = z = delta = sum = 0;
                                // Resetting the shake window keeps earlier motion from counting
                                // toward the next shake once the listener is registered again.
                                queue.clear();
                            }
                        }
                    });
                }
            }
        };

        parseDataTask.execute();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing
    }
    // END: LoaderManager.LoaderCallbacks<Cursor> methods

    // BEGIN: Helper methods
    private void validateSlotItems(
            ArrayList<SlotItem> left,
            ArrayList<SlotItem> mid,
            ArrayList<SlotItem> right) {

        // A single item is doubled with a copy. For example, a left list of [Tea] becomes [Tea,
        // Tea copy], while lists of two or more are left as they are.
        if (left.size() == 1) {
            left.add(new SlotItem(left.get(0)));
        }
        if (mid.size() == 1) {
            mid.add(new SlotItem(mid.get(0)));
        }
        if (right.size() == 1) {
            right.add(new SlotItem(right.get(0)));
        }
    }

    /**
     * Items keep cursor order within each list. For example, rows with categories 2, 1, 2 leave
     * left with one item and mid with two.
     */
    private void sortSlotItems(GameType gameType, SlotItem slotItem) {
        // Sort data according to their category
        switch (slotItem.getCategory()) {
            case LEFT_SLOT_INDEX:
                gameType.getLeft().add(slotItem);
                break;
            case MID_SLOT_INDEX:
                gameType.getMid().add(slotItem);
                break;
            case RIGHT_SLOT_INDEX:
                gameType.getRight().add(slotItem);
                break;
        }
    }

    // Start or stop the flip
    private void toggleFlip() {
        // Spinning the on-air tab needs a MID. Without one, a message lightbox is opened for
        // result and the reels are not touched.
        if (onAirTab.isChecked() && !isMID()) {
            MessageLightboxActivity.startForResultWithFlag(getActivity(), 401, 401);
        } else {
            // The stop branch runs from the delayed runnable posted below. Taps skip toggleFlip
            // while flipping, and the shake listener is unregistered during a spin.
            if (isFlipping()) {
                leftSlot.stopFlipping();
                // The left reel stops now and the middle one after 500 to 1000 ms. For example, a
                // random value of 0.3 gives 0.3 * 500 + 500 = 650 ms.
                handler.postDelayed(new Sleeper(true, midSlot), (long) ((genRanDouble() * 500.0) + 500.0));
            } else {
                // Unregister sensor listener for preventing too more update events
                sensorManager.unregisterListener(sensorEventListener);

                // Start the flip
                leftSlot.startFlipping();
                // All three reels start together. Their speed is the one set by setSpeed just
                // before toggleFlip.
                midSlot.startFlipping();
                rightSlot.startFlipping();

                // Stop the flip after a random period of time
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after 1500 to 3000 ms. For example, a random value of 0.4 gives 0.4
                        // * 1500 + 1500 = 2100 ms, and then toggleFlip takes the stop branch.
                        toggleFlip();
                    }
                }, (long) ((genRanDouble() * 1500.0) + 1500.0));
            }
        }
    }

    // Change the speed of the flip
    private void setSpeed(int interval) {
        // The same interval is applied to all three reels, so they spin at the same speed.
        AnimationManager.animateSlotItems(leftSlot, interval);
        AnimationManager.animateSlotItems(midSlot, interval);
        AnimationManager.animateSlotItems(rightSlot, interval);
    }

    // Show the gift button
    private void showGiftButton() {
        // Mirror of hideGiftButton: the result area is hidden while the gift image and button pop
        // in, and giftButtonShowed records the state.
        if (gameResult.isShown()) {
            AnimationManager.animateInvisible(gameResult);
        }

        if (!giftImage.isShown()) {
            giftImage.setVisibility(View.VISIBLE);
            AnimationManager.animatePop(giftImage);
        }

        if (!giftButton.isShown()) {
            giftButton.setVisibility(View.VISIBLE);
            AnimationManager.animatePop(giftButton);
        }

        giftButtonShowed = true;
    }

    // Check MID existence
    private boolean isMID() {
        // The on-air check in toggleFlip relies on this.
        return UserController.getMID() != null;
    }

    // Generate a random double number between 0.0 and 1.0
    private double genRanDouble() {
        // A new Random seeded with the current millisecond is made on each call. The value lies in
        // [0.0, 1.0), so calls within the same millisecond return the same value.
        Random r = new Random();
        r.setSeed(System.currentTimeMillis());
        return r.nextDouble();
    }
    // END: Helper methods

    // BEGIN: ViewHolder class
    private class ViewHolder {
        /**
         * Cached lookups for one inflated reel item view, stored as the view's tag by SlotAdapter.
         */
        private TextView textView;
        private NetworkImageView networkImageView;

        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.slot_item_info);

            networkImageView = (NetworkImageView) view.findViewById(R.id.slot_item_image);
            // NetworkImageView shows this default image until the item's image URL loads, and
            // keeps it if the load fails.
            networkImageView.setDefaultImageResId(R.drawable.ic_questionmark_game);
        }
    }
    // END: ViewHolder class

    // BEGIN: Sleeper Runnable
    private class Sleeper implements Runnable {
        /**
         * True for the middle reel's stop, which chains the right reel's stop. False for the right
         * reel's stop, which ends the spin and shows the result.
         */
        private boolean second;
        private AdapterViewFlipper adapterViewFlipper;

        public Sleeper(boolean second, AdapterViewFlipper adapterViewFlipper) {
            this.second = second;
            this.adapterViewFlipper = adapterViewFlipper;
        }

        private String getCaloriesText(SlotItem leftItem, SlotItem midItem, SlotItem rightItem) {
            // For example, items of 200, 150 and 50 calories give the text "400". getPriceText
            // adds prices the same way.
            return String.valueOf(leftItem.getCalories() + midItem.getCalories() + rightItem.getCalories());
        }

        private String getPriceText(SlotItem leftItem, SlotItem midItem, SlotItem rightItem) {
            return String.valueOf(leftItem.getPrice() + midItem.getPrice() + rightItem.getPrice());
        }

        @Override
        public void run() {
            // Each Sleeper stops only the reel it was given. The left reel was stopped in
            // toggleFlip.
            adapterViewFlipper.stopFlipping();

            if (second) {
                // The right reel stops another 500 to 1000 ms after the middle one.
                handler.postDelayed(new Sleeper(false, rightSlot), (long) ((genRanDouble() * 500.0) + 500.0));
            } else {
                // Each adapter's current item is the one at the position it last built a view for,
                // taken as the item the stopped reel shows.
                final SlotItem leftItem = leftAdapter.getCurrentItem();
                final SlotItem midItem = midAdapter.getCurrentItem();
                final SlotItem rightItem = rightAdapter.getCurrentItem();

                // A win needs all three reels to show the jackpot item, which only the on-air
                // lists contain.
                if (leftItem.equals(jackpot) && midItem.equals(jackpot) && rightItem.equals(jackpot)) {
                    // Plays the default notification sound. create returns null when the sound
                    // cannot be prepared, and then only the vibration follows.
                    MediaPlayer mediaPlayer = MediaPlayer.create(getContext(),
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    if (mediaPlayer != null) {
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // The player is released when playback ends, and a new one is
                                // created for each win.
                                mediaPlayer.release();
                            }
                        });

                        mediaPlayer.start();
                    }

                    // Vibrates for 450 ms on devices that have a vibrator.
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(450);
                    }

                    // The click listener is set on each win, so it always acts for the latest
                    // jackpot. The button is only made visible by showGiftButton below.
                    giftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Check login status
                            if (UserController.hasLoggedIn()) {
                                // Any pending gift request is dropped before the game gift is
                                // requested again.
                                if (gameGiftTask != null) {
                                    // Check AsyncTask status
                                    AsyncTask.Status status = gameGiftTask.getStatus();

                                    // Cancel AsyncTask that is running or is about to run
                                    if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                                        gameGiftTask.cancel(true);
                                    }
                                }

                                // An earlier gift request still pending or running was cancelled
                                // above, so at most one gift request is active.
                                gameGiftTask = new AsyncTask<Void, Void, GameGiftResponse>() {

                                    @Override
                                    protected void onPreExecute() {
                                        // If no network access, cancel this AsyncTask
                                        if (!AppUtils.isNetworkConnected()) {
                                            // Offline, the jackpot receiver is armed and a message
                                            // shown. Cancelling here means doInBackground returns
                                            // null and onPostExecute never runs.
                                            LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter(ACTION_JACKPOT));
                                            MessageLightboxActivity.startWithFlag(getActivity(), REQUEST_MESSAGE);
                                            cancel(true);
                                        }
                                    }

                                    @Override
                                    protected GameGiftResponse doInBackground(Void... params) {
                                        // AsyncTask canceled
                                        if (isCancelled()) {
                                            return null;
                                        }

                                        // Sends the stored MID, GUID and the event id of the "sp"
                                        // tab, which stays null when that tab is not an "sp" type.
                                        return webController.queryGameGift("711",
                                                UserController.getMID(),
                                                UserController.getGuid(),
                                                goodiesEventId);
                                    }

                                    @Override
                                    protected void onPostExecute(GameGiftResponse response) {
                                        // Check if response is valid
                                        if (response != null) {
                                            // Status "s" in any case counts as success, and the
                                            // gift name goes to the host.
                                            if (response.getStatus().equalsIgnoreCase("s")) {
                                                fragmentCallback.gameFragmentGetGift(getString(R.string.toolbar_title_game),
                                                        response.getGiftName());
                                            } else {
                                                final String message = response.getMessage();
                                                final String relogout = (String) getActivity().getResources()
                                                        .getText(R.string.lightbox_request_relogout_message);

                                                // A failure message equal to the relogout text opens
                                                // a lightbox with REQUEST_RELOGOUT, whose OK result
                                                // onActivityResult turns into a relogout. Any other
                                                // message is shown with the title.
                                                if (message.equals(relogout)) {
                                                    MessageLightboxActivity.startFromFragment(GameFragment.this,
                                                            108,
                                                            REQUEST_RELOGOUT, new Intent());
                                                } else {
                                                    Intent intent = new Intent();
                                                    intent.putExtra(Intent.EXTRA_TITLE, title);
                                                    intent.putExtra(Intent.EXTRA_TEXT, message);

                                                    MessageLightboxActivity.startFromFragment(GameFragment.this,
                                                            999,
                                                            REQUEST_MESSAGE,
                                                            intent);
                                                }
                                            }

                                            // Any answer, success or failure, resets the result
                                            // and the gift button, so a win can be claimed once. A
                                            // timeout keeps the button so it can be pressed again.
                                            clearResult();
                                            hideGiftButton();
                                            giftButtonShowed = false;
                                        } else {
                                            AppLog.logError("GameFragment", "WebService error: time out");
                                        }
                                    }
                                };
                                gameGiftTask.execute();
                            } else {
                                // Not logged in: the jackpot receiver is armed before a lightbox
                                // is opened for result, so an ACTION_JACKPOT broadcast sent before
                                // the next onStart queries the jackpot.
                                LocalBroadcastManager.getInstance(GlobalApplication.getAppContext()).registerReceiver(broadcastReceiver, new IntentFilter(ACTION_JACKPOT));

                                Intent intent = new Intent();
                                intent.putExtra(Intent.EXTRA_TITLE, title);

                                MessageLightboxActivity.startForResultWithIntent(getActivity(),
                                        104,
                                        100, intent);
                            }

                            // The click animation runs on every press, whichever branch was taken.
                            AnimationManager.animateButtonClick(v);
                        }
                    });
                    // A win leaves resultCleared unchanged, so the previous calories and price
                    // stay in the hidden result area.
                    showGiftButton();
                } else {
                    // The numeric ids 0 remove the question-mark drawables before the sums are
                    // shown.
                    calories.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    price.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    calories.setText(getCaloriesText(leftItem, midItem, rightItem));
                    price.setText(getPriceText(leftItem, midItem, rightItem));

                    AnimationManager.animateSlotResult(calories);
                    AnimationManager.animateSlotResult(price);

                    // Marks the result as shown, so the next spin or tab change puts the
                    // placeholder back.
                    resultCleared = false;
                }

                // Shake detection resumes only now, after the last reel has stopped and the result
                // or gift has been shown.
                sensorManager.registerListener(sensorEventListener, sensor, SAMPLING_INTERVAL);
            }
        }
    }
    // END: Sleeper Runnable

    // BEGIN: SlotAdapter class
    private class SlotAdapter extends BaseAdapter {
        /**
         * View type for the jackpot item. Every other item uses BaseAdapter's default type.
         */
        private static final int TYPE_JACKPOT = 1;

        private String infoFormat;
        private LayoutInflater layoutInflater;
        private ImageLoader imageLoader;
        private ArrayList<SlotItem> items;
        private SlotItem slotItem;
        /**
         * Position of the view most recently built in getView, which getCurrentItem reads.
         */
        private int currentPosition;

        public SlotAdapter() {
            infoFormat = getString(R.string.slot_info_format);
            layoutInflater = LayoutInflater.from(getContext());
            imageLoader = VolleySingleton.getInstance().getImageLoader();
        }

        /**
         * Throws when no list has been set, because getItem reads the list directly.
         */
        public SlotItem getCurrentItem() {
            return getItem(currentPosition);
        }

        /**
         * The list is kept by reference, so items the parse task later adds to it, such as the
         * jackpot, show up on the next redraw.
         */
        public void swapData(ArrayList<SlotItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero when no list has been set, so a reel with this adapter shows nothing.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Compared with the jackpot field, so a jackpot from an older parse counts as a normal
            // item once a newer parse has replaced that field.
            return getItem(position).equals(jackpot) ?
                    TYPE_JACKPOT : super.getItemViewType(position);
        }

        @Override
        public SlotItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Normal items reuse a recycled view through its ViewHolder and then bind the image
            // and the formatted name, calories and price.
            if (getItemViewType(position) != TYPE_JACKPOT) {
                slotItem = getItem(position);
                ViewHolder viewHolder;

                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_slot_item, parent, false);
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Passing the shared Volley image loader lets NetworkImageView cancel or replace
                // the load when the view is rebound.
                viewHolder.networkImageView.setImageUrl(slotItem.getImageUrl(), imageLoader);
                viewHolder.textView.setText(String.format(infoFormat,
                        slotItem.getName(),
                        slotItem.getCalories(),
                        slotItem.getPrice()
                ));
            } else {
                // The jackpot view has no data to bind, so any recycled view passed in is returned
                // as it is.
                if (convertView == null) {
                    convertView = layoutInflater.inflate(R.layout.item_slot_item_jackpot, parent, false);
                }
            }

            // Updated on every bind, so after a reel stops this is the last position it built.
            currentPosition = position;

            return convertView;
        }
    }
    // END: SlotAdapter class

    // BEGIN: QuestionMarkAdapter class
    private class QuestionMarkAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One placeholder view, shown by each reel until the first tab change.
            return 1;
        }

        @Override
        public Drawable getItem(int position) {
            return questionMark;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates the question-mark layout only when no view is passed in, and otherwise
            // returns that view unchanged.
            return convertView == null ?
                    LayoutInflater.from(getContext()).inflate(R.layout.item_slot_item_question_mark, parent, false) :
                    convertView;
        }
    }
    // END: QuestionMarkAdapter class

    public interface FragmentCallback {

        /**
         * Called with a title and gift name after a successful jackpot query or game gift request.
         */
        void gameFragmentGetGift(String title, String msg);

        /**
         * Called when a spin starts: 2.0, 2.5 or 3.0 from the shake bands, or 2.5 for a tap.
         */
        void gameFragmentShake(float strength);

        /**
         * Called when the relogout lightbox returns RESULT_OK.
         */
        void gameFragmentReLogout();
    }
}
