/*
 * Exercises GameFragment inside MainActivity from four seeded game types; the first type carries
 * the event codes that the on-air tab uses. seed() writes the types before any activity exists,
 * openGame() registers an accelerometer and builds the activity, and showGame() moves to a fresh
 * fragment and waits until its slot background takes clicks. A spin finishes when the main looper
 * is advanced eight seconds, and spinUntilTripleJackpot() repeats spins until the gift button
 * shows. Login state is set through SessionManager, and gift results are read back from
 * StandInServer.state(), the goodies table and the message dialog that awaitBox() finds by its
 * tag.
 */
package veldedex.seven.oldmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.ArrayList;

import app.store.SessionManager;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebOpLoginActivity;
import veldedex.seven.activity.lightbox.WebLightboxActivity;
import veldedex.seven.common.model.pojo.GameType;
import veldedex.seven.common.model.pojo.SlotItem;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.fragment.GameFragment;
import veldedex.seven.welcome.WelcomeFragment;

/**
 * The slot game shown in MainActivity: its tabs come from game_items (the data update's table,
 * seeded here as it would have stored it), a spin shows the summed calories and price, and three
 * jackpots on the on-air tab give the event's gift to a member or, logged out, the jackpot after
 * the login the host opens.
 */
public class GameTest extends StandInTest {
    /**
     * Kept so the visitor test can stop and restart the host around the login page.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Replaced on each showGame(), so view() always reads the fragment now on screen.
     */
    private GameFragment game;

    @Before
    public void seed() {
        ArrayList<GameType> types = new ArrayList<>();
        // The first type has the codes "SP" and "EV0001" and becomes the on-air tab; the other
        // three have empty codes.
        types.add(new GameType("本月大獎", 1, "SP", "EV0001", 1, 0, new SlotItem[]{
                item("G1", "熱狗", 300, 35, 1), item("G2", "拿鐵", 150, 55, 2), item("G3", "布丁", 200, 30, 3)}));
        // One item per column, so a spin on this tab always sums to 120 + 250 + 80 calories and 30
        // + 25 + 20 price.
        types.add(new GameType("早餐", 2, "", "", 0, 0, new SlotItem[]{
                item("B1", "飯糰", 120, 30, 1), item("B2", "豆漿", 250, 25, 2), item("B3", "香蕉", 80, 20, 3)}));
        types.add(new GameType("午餐", 3, "", "", 0, 0, new SlotItem[]{
                item("L1", "便當", 700, 80, 1), item("L2", "綠茶", 0, 25, 2), item("L3", "沙拉", 100, 45, 3)}));
        types.add(new GameType("點心", 4, "", "", 0, 0, new SlotItem[]{
                item("S1", "餅乾", 250, 20, 1), item("S2", "奶茶", 300, 30, 2), item("S3", "蘋果", 90, 35, 3)}));
        // The types are written before any activity is built, so the first load of the fragment
        // reads them.
        DataController.insertGameItems(12, types);
    }

    private static SlotItem item(String sn, String name, int calories, int price, int category) {
        return new SlotItem(sn, name, calories, price, "https://cdn.example/game/" + sn + ".png", category);
    }

    private void openGame() {
        // The accelerometer has to exist before the activity is built, so the game can find it and
        // register its shake listener.
        shadowOf((SensorManager) AppRunner.app().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        showGame();
    }

    private void showGame() {
        game = new GameFragment();
        MainActivity.navigator.navigateTo(game, "遊戲");
        // Idling runs the transaction, so requireView() below has a view.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 100 times, about 3 s, until the slot background has a click handler, which
        // means the game data has loaded.
        for (int i = 0; i < 100 && !game.requireView().findViewById(R.id.fragment_game_slots_background).hasOnClickListeners(); i++) {
            AppRunner.settle(30);
        }
        // One more second lets the tab setup finish before the first click.
        idle(1);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View view(int id) {
        return game.requireView().findViewById(id);
    }

    private void tab(int id) {
        view(id).performClick();
        // One second lets the tab swap its columns before the next spin.
        idle(1);
    }

    private void spinUntilTripleJackpot() {
        // At most 300 spins; each click is followed by 8 s of looper time so the reels stop and
        // the result is judged before the next click.
        for (int i = 0; i < 300 && view(R.id.fragment_game_gift_button).getVisibility() != View.VISIBLE; i++) {
            view(R.id.fragment_game_slots_background).performClick();
            idle(8);
        }
        // Fails the test if 300 spins produced no triple jackpot.
        assertEquals(View.VISIBLE, view(R.id.fragment_game_gift_button).getVisibility());
    }

    private DialogFragment awaitBox() {
        // The gift result arrives asynchronously, so the dialog is polled by its tag for up to
        // about 3 s.
        for (int i = 0; i < 100 && main.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment") == null; i++) {
            AppRunner.settle(30);
        }
        // Returns null if no dialog appeared.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MessageDialogFragment");
    }

    private static String text(DialogFragment box, int id) {
        // Reads a view of the dialog's own window, not of the activity.
        return ((TextView) box.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void aMemberSpinsTheTabsAndTakesTheEventGiftForThreeJackpots() {
        // The session is saved before the activity starts, so the game opens as a member.
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        openGame();
        assertEquals("本月大獎", ((TextView) view(R.id.fragment_game_tab_on_air)).getText().toString());
        // The right tab shows the last seeded type.
        assertEquals("點心", ((TextView) view(R.id.fragment_game_tab_right)).getText().toString());

        // A shake spins (and the host shakes the screen); one item a column gives fixed totals
        // (120 + 250 + 80 calories, 30 + 25 + 20 dollars).
        tab(R.id.fragment_game_tab_left);
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // Readings of 30 on every axis are large enough to count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30f, 30f, 30f}).build());
        // The left column flips as soon as the shake event is handled.
        assertTrue(((AdapterViewFlipper) view(R.id.fragment_game_slot_left)).isFlipping());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms the host has moved the fragment container away from 0, its shake effect.
        assertTrue(main.findViewById(R.id.fragment_container).getTranslationY() != 0f);
        // Eight seconds let the spin end and the totals update.
        idle(8);
        assertEquals("450", ((TextView) view(R.id.fragment_game_calories)).getText().toString());
        assertEquals("75", ((TextView) view(R.id.fragment_game_price)).getText().toString());

        view(R.id.fragment_game_more_info).performClick();
        // Waits up to 2 s for the rules page to start.
        Intent rules = AppRunner.nextStartedActivity(2000);
        assertEquals(WebLightboxActivity.class.getName(), rules.getComponent().getClassName());

        // No jackpot id is stored (nothing in the program stores one): the gift still goes by event.
        tab(R.id.fragment_game_tab_on_air);
        spinUntilTripleJackpot();
        view(R.id.fragment_game_gift_button).performClick();
        DialogFragment box = awaitBox();
        assertNotNull(box);
        assertEquals("大杯拿鐵兌換券", text(box, android.R.id.message));
        // The server's first game event records how many gifts it gave and to which member ids.
        JsonObject event = StandInServer.state().getAsJsonArray("game_events").get(0).getAsJsonObject();
        assertEquals(1, event.get("given").getAsInt());
        assertEquals("M0000000001", event.getAsJsonArray("winners").get(0).getAsString());
    }

    @Test
    public void aSecondGiftIsRefusedAndAnExpiredLoginLogsTheMemberInAgain() {
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        // The member is already a winner of the event before the game opens, so the next claim is
        // refused.
        StandInServer.state().getAsJsonArray("game_events").get(0).getAsJsonObject()
                .getAsJsonArray("winners").add("M0000000001");
        openGame();
        spinUntilTripleJackpot();
        view(R.id.fragment_game_gift_button).performClick();
        Intent refused = AppRunner.nextStartedActivity(5000);
        // Flag 999 opens a message screen, and its text comes from the server's refusal.
        assertEquals(999, refused.getIntExtra("EXTRA_ACTION_FLAG", 0));
        assertEquals("您已領取過本活動獎品", refused.getStringExtra(Intent.EXTRA_TEXT));

        // A session with another GUID makes the server reject the login on the next claim.
        SessionManager.saveLoginSession("GUID-OLD", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        spinUntilTripleJackpot();
        view(R.id.fragment_game_gift_button).performClick();
        Intent relogin = AppRunner.nextStartedActivity(5000);
        // Flag 108 asks the member to log in again.
        assertEquals(108, relogin.getIntExtra("EXTRA_ACTION_FLAG", 0));
        // Confirming the relogin prompt opens the web login and clears the stored member id.
        shadowOf(main).receiveResult(relogin, Activity.RESULT_OK, null);
        Intent login = AppRunner.nextStartedActivity(2000);
        assertEquals(WebOpLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(null, SessionManager.getMid());
    }

    @Test
    public void aVisitorIsSentToTheLoginAndAJackpotWonLoggedOutIsTakenAfterIt() {
        // No session is saved, so the game opens as a visitor.
        openGame();
        // A visitor's first spin is stopped with flag 401, before any reel turns.
        view(R.id.fragment_game_slots_background).performClick();
        Intent member = AppRunner.nextStartedActivity(2000);
        assertEquals(401, member.getIntExtra("EXTRA_ACTION_FLAG", 0));
        // Accepting the prompt moves to the welcome page; going back returns to the game screen.
        shadowOf(main).receiveResult(member, Activity.RESULT_OK, member);
        AppRunner.settle(50);
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof WelcomeFragment);
        MainActivity.navigator.goBack();

        // A member id without a signed-in account (no account type), which the older screens knew
        // and this program's home tab clears at start, and the jackpot id the update stored.
        DataController.getPreference().edit().putString("mid", "M0000000001").commit();
        // False and "J0001" are stored as the jackpot info that a claim made without a login uses.
        DataController.insertJackpotInfo(false, "J0001");
        // A new fragment instance picks up the preference and the jackpot info when it loads.
        showGame();
        spinUntilTripleJackpot();
        view(R.id.fragment_game_gift_button).performClick();
        Intent dialog = AppRunner.nextStartedActivity(2000);
        // Flag 104 is the prompt that sends a logged-out winner to log in.
        assertEquals(104, dialog.getIntExtra("EXTRA_ACTION_FLAG", 0));
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, dialog);
        AppRunner.settle(50);
        WelcomeFragment page = (WelcomeFragment) MainActivity.navigator.getCurrentFragment();

        page.requireView().findViewById(R.id.imgWebLogin).performClick();
        Intent login = AppRunner.nextStartedActivity(2000);
        assertEquals(WebOpLoginActivity.class.getName(), login.getComponent().getClassName());
        // The main screen stops while the login page shows and starts again before the result.
        controller.pause().stop();
        // The session is saved while the host is stopped, so it is in place when the login result
        // arrives.
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
        controller.restart();
        // A true EXTRA_RESULT reports a login that succeeded, which makes the game claim the held
        // jackpot.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RESULT", true));
        controller.resume();

        DialogFragment box = awaitBox();
        assertEquals("遊戲", text(box, androidx.appcompat.R.id.alertTitle));
        assertEquals("思樂冰兌換券", text(box, android.R.id.message));
        // The server marks the first jackpot as sent, with GiftSend set to 1.
        assertEquals(1, StandInServer.state().getAsJsonArray("jackpots").get(0).getAsJsonObject().get("GiftSend").getAsInt());
        try (Cursor goodies = main.getContentResolver().query(DatabaseContract.GoodiesTable.buildUri(),
                new String[]{"_name", "_barcode"}, null, null, null)) {
            assertTrue(goodies.moveToFirst());
            assertEquals("思樂冰兌換券", goodies.getString(0));
            // The gift is also stored locally in the goodies table, with the barcode the server
            // gave.
            assertEquals("GAME0001", goodies.getString(1));
        }
    }
}
