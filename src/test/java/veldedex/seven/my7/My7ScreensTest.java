package veldedex.seven.my7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.card.ui.StoreMapFragment;
import app.core2.DatabaseHelper;
import app.coupon.GoodiesListFragment;
import app.store.SessionManager;
import standin.StandInServer;
import veldedex.seven.AppRunner;
import veldedex.seven.R;
import veldedex.seven.StandInTest;
import veldedex.seven.activity.MainActivity;
import veldedex.seven.activity.WebActivity;
import veldedex.seven.activity.lightbox.DatePickerLightboxActivity;
import veldedex.seven.activity.lightbox.ListLightboxActivity;
import veldedex.seven.activity.lightbox.MessageLightboxActivity;
import veldedex.seven.activity.lightbox.TimePickerLightboxActivity;
import veldedex.seven.common.model.pojo.Preorder;
import veldedex.seven.common.model.pojo.PromoteBanner;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;
import veldedex.seven.controller.UserController;
import veldedex.seven.fragment.BannerFragment;
import veldedex.seven.fragment.My7FavoriteFragment;
import veldedex.seven.fragment.My7Fragment;
import veldedex.seven.fragment.My7FragmentRoot;
import veldedex.seven.fragment.My7NoteFragment;
import veldedex.seven.fragment.My7ProfileDetailFragment;
import veldedex.seven.fragment.My7ProfileFragment;
import veldedex.seven.fragment.My7ProfileLoginFragment;
import veldedex.seven.fragment.PreorderFragment;
import veldedex.seven.fragment.WelcomeFragmentLogin;
import veldedex.seven.fragment.WelcomeNewFragmentLogin;
import veldedex.seven.model.My7Note;
import veldedex.seven.model.User;
import veldedex.seven.stores.StoreRunner;

/**
 * The older My7 screens (menu, notes, profile, login pages) and their lightboxes, shown in
 * MainActivity and opening each other through its callbacks, against the stand-in's older service.
 */
public class My7ScreensTest extends StandInTest {

    /**
     * Hosts the page with no account step, so whatever session the test seeded before stays in
     * place.
     */
    private static MainActivity show(Fragment fragment) {
        return show(() -> { }, fragment);
    }

    /** The home tab clears a session without a member id, so such an account is stored after it. */
    private static MainActivity show(Runnable account, Fragment fragment) {
        // A plain intent for MainActivity with no extras. Push-style launches build their own
        // intent and call the three-argument form.
        return show(new Intent(AppRunner.app(), MainActivity.class), account, fragment);
    }

    /**
     * Controller of the activity the last show built. answer compares a caller against host.get()
     * to decide whether to pause and resume it around a lightbox. It is static, so each call to
     * show replaces it.
     */
    private static ActivityController<MainActivity> host;

    /**
     * setup() takes the activity through create, start and resume first. The account step runs
     * only after that, and navigation comes after it, so the page reads the account the test
     * wants. The page is pushed under the tag "page", and the 300 ms settle lets the navigation
     * finish before the test reads views.
     */
    private static MainActivity show(Intent intent, Runnable account, Fragment fragment) {
        host = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = host.get();
        account.run();
        MainActivity.navigator.navigateTo(fragment, "page");
        AppRunner.settle(300);
        return main;
    }

    /**
     * Advances the main looper's clock by the given time and runs the posted tasks that fall due,
     * which plain settling may not reach.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits up to 3000 ms for the next activity start and fails unless it exists and targets the
     * given class. The intent is returned so a test can read its extras.
     */
    private static Intent started(Class<?> type) {
        Intent intent = AppRunner.nextStartedActivity(3000);
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Builds the lightbox the caller started, lets the user act, and hands its result back. */
    private interface Answer {
        /**
         * act must make the box finish, because answer asserts isFinishing right after it.
         */
        void act(Activity box);
    }

    /**
     * Takes the next started intent and checks its target, then builds the lightbox from that same
     * intent so extras such as EXTRA_ACTION_FLAG reach it. After the user step it passes the box's
     * result code and result intent back to the caller through receiveResult, keyed by the
     * original intent. It returns that intent so a test can check its extras.
     */
    private static Intent answer(Activity caller, Class<? extends Activity> type, Answer answer) {
        Intent intent = started(type);
        // Only the hosted MainActivity is paused, so it receives the result the way an activity
        // returning to the front does. A lightbox acting as caller, like the date picker that
        // chains to the time picker, gets the result without a pause.
        if (caller == host.get()) {
            host.pause();
        }
        Activity box = Robolectric.buildActivity(type, intent).setup().get();
        answer.act(box);
        assertTrue(box.isFinishing());
        shadowOf(caller).receiveResult(intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        if (caller == host.get()) {
            host.resume();
        }
        // Gives the caller 200 ms to act on the result, for example to update a label or send a
        // request.
        AppRunner.settle(200);
        return intent;
    }

    /**
     * Today plus one calendar day, keeping the current time of day. Note tests compare only the
     * day of year from it.
     */
    private static Calendar tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        return day;
    }

    /**
     * Sets the picker's year, month and day, then clicks the STATUS view. Tests that pass this to
     * answer rely on that click to finish the box.
     */
    private static void pickDate(Activity box, Calendar day) {
        ((DatePicker) box.findViewById(R.id.DATE)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        box.findViewById(R.id.STATUS).performClick();
    }

    /**
     * The clicked view is null, and the position also serves as the row id. The list lightbox must
     * act on position alone.
     */
    private static void pickFromList(Activity box, int position) {
        ListView list = box.findViewById(R.id.LIST_VIEW);
        list.performItemClick(null, position, position);
    }

    /**
     * Measures the list at exactly 1000 by 3000 px and lays it out so the RecyclerView binds its
     * rows. Without this, findViewHolderForAdapterPosition returns null. Tests call it again after
     * every change so rows rebound by the adapter are bound once more.
     */
    private static RecyclerView laidOut(View parent, int id) {
        RecyclerView list = parent.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /**
     * Looks up a view inside the bound row at an adapter position. It throws a
     * NullPointerException if that row is not laid out.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Returns the first fragment of the given type among My7Fragment's current child fragments, or
     * null when the pager has not created it.
     */
    private static <T extends Fragment> T child(My7Fragment my7, Class<T> type) {
        for (Fragment f : my7.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Saves a full login session with six filled fields. The menu and profile tests use it to act
     * as a logged-in member.
     */
    private static void member() {
        SessionManager.saveLoginSession("GUID-0000-0001", "M0000000001", "AT-0000-0001", "1", "V0000000001", "G0000000001");
    }

    @Test
    public void menuCountsTheNotesAndOpensAMembersGoodies() {
        member();
        // The two notes fall one hour (3600000 ms) and two hours (7200000 ms) from now, so both
        // are still upcoming and the menu counts two.
        DataController.insertMy7Note(new My7Note("買早餐", System.currentTimeMillis() + 3600000));
        DataController.insertMy7Note(new My7Note("繳電信費", System.currentTimeMillis() + 7200000));
        MainActivity main = show(new My7FragmentRoot());
        // The count appears only after both the looper advance and a settle, so it is filled by
        // work that is delayed and then handed back to the main thread.
        idle(700);
        AppRunner.settle(300);
        assertEquals("2", ((TextView) main.findViewById(R.id.fragment_my7_note_count)).getText().toString());

        // The goodies button opens My7Fragment on pager page 0, whose child is the goodies list,
        // and titles the bar with toolbar_title_my7.
        main.findViewById(R.id.fragment_my7_goodies_button).performClick();
        AppRunner.settle(300);
        My7Fragment my7 = (My7Fragment) MainActivity.navigator.getCurrentFragment();
        assertEquals(0, ((ViewPager) my7.getView().findViewById(R.id.fragment_my7_viewpager)).getCurrentItem());
        assertNotNull(child(my7, GoodiesListFragment.class));
        assertEquals(main.getString(R.string.toolbar_title_my7), main.getSupportActionBar().getTitle());
    }

    @Test
    public void anAccountWithoutMemberIdIsAskedToLogInAndGetsTheMemberWebLogin() {
        // No member session is saved, only an older account: gender M, birthday Long.MIN_VALUE,
        // account type other and guid GUID-OLD-0002. The goodies button therefore first asks to
        // log in.
        MainActivity main = show(() -> UserController.setUser(new User(null, "M", Long.MIN_VALUE, null, null, "other"), "GUID-OLD-0002", null, ""),
                new My7FragmentRoot());
        main.findViewById(R.id.fragment_my7_goodies_button).performClick();
        // Accepting the message lightbox puts the new-style login page inside My7Fragment instead
        // of the goodies list.
        answer(main, MessageLightboxActivity.class, box -> box.findViewById(R.id.message_lightbox_positive_button).performClick());

        My7Fragment my7 = (My7Fragment) MainActivity.navigator.getCurrentFragment();
        WelcomeNewFragmentLogin login = child(my7, WelcomeNewFragmentLogin.class);
        // The skip button stays hidden here, so this page offers only the policy link and the
        // member web login.
        assertEquals(View.GONE, login.getView().findViewById(R.id.fragment_welcome_new_login_skip).getVisibility());
        login.getView().findViewById(R.id.fragment_welcome_new_login_policy).performClick();
        assertTrue(started(WebActivity.class).getStringExtra("EXTRA_URL").endsWith("/service/link/servicepolicy.htm"));
        login.getView().findViewById(R.id.fragment_welcome_new_login_button).performClick();
        assertTrue(started(WebActivity.class).getStringExtra("EXTRA_URL").startsWith("https://auth.example/member/MAuth.html?"));
    }

    /**
     * Drives the welcome login page from blank: a warning first, then gender and birthday from
     * lightboxes, then one registration call.
     */
    @Test
    public void welcomeLoginTakesGenderAndBirthdayFromTheLightboxesAndRegistersTheAccount() {
        WelcomeFragmentLogin page = new WelcomeFragmentLogin();
        MainActivity main = show(page);
        View view = page.getView();
        // With no gender chosen, the button only shows the gender warning toast and sends nothing.
        view.findViewById(R.id.fragment_welcome_login_button).performClick();
        assertEquals(main.getString(R.string.activity_welcome_login_gender_warning), ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.fragment_welcome_login_gender_chooser).performClick();
        answer(main, ListLightboxActivity.class, box -> pickFromList(box, 1));
        assertEquals("女", ((TextView) view.findViewById(R.id.fragment_welcome_login_gender_chooser)).getText().toString());
        view.findViewById(R.id.fragment_welcome_login_birthday_chooser).performClick();
        // Calendar months count from zero, so MARCH is month 2. The label shows 1990/3/5 while the
        // service receives the zero-padded 1990/03/05.
        Calendar birthday = Calendar.getInstance();
        birthday.set(1990, Calendar.MARCH, 5);
        answer(main, DatePickerLightboxActivity.class, box -> pickDate(box, birthday));
        assertEquals("1990/3/5", ((TextView) view.findViewById(R.id.fragment_welcome_login_birthday_chooser)).getText().toString());

        view.findViewById(R.id.fragment_welcome_login_button).performClick();
        // The 1500 ms settle covers the network round trip. Afterwards exactly one 001003 call has
        // been made, the app holds guid GUID-OLD-0002, and the second old_accounts entry carries
        // the chosen sex and birth date.
        AppRunner.settle(1500);
        assertEquals(1, StandInServer.calls("001003"));
        assertEquals("GUID-OLD-0002", UserController.getGuid());
        User user = UserController.getUser();
        assertEquals("other", user.getAccountType());
        assertEquals("F", user.getGender());
        JsonObject account = StandInServer.state().getAsJsonArray("old_accounts").get(1).getAsJsonObject();
        assertEquals("F", account.get("sex").getAsString());
        assertEquals("1990/03/05", account.get("birthDate").getAsString());
    }

    @Test
    public void profileLoginPageSignsInAgainWithTheStoredProfileAndTheSignInServicesRefuse() {
        Calendar birthday = Calendar.getInstance();
        birthday.set(1985, Calendar.JULY, 20);
        My7ProfileLoginFragment page = new My7ProfileLoginFragment();
        // The stored user has gender F and a 1985-07-20 birthday. The page pre-fills the birthday
        // chooser from it without asking.
        MainActivity main = show(() -> UserController.setUser(new User(null, "F", birthday.getTimeInMillis(), null, null, "other"), "GUID-0000-0001", null, ""),
                page);
        View view = page.getView();
        assertEquals("1985/7/20", ((TextView) view.findViewById(R.id.fragment_promote_login_birthday_chooser)).getText().toString());

        // The Facebook and Google buttons each end with the common_failure toast, two toasts in
        // all. The openpoint button is disabled.
        view.findViewById(R.id.fragment_promote_login_facebook).performClick();
        AppRunner.settle(200);
        assertEquals(main.getString(R.string.common_failure), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.fragment_promote_login_google).performClick();
        AppRunner.settle(200);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(view.findViewById(R.id.fragment_promote_login_openpoint).isEnabled());
        view.findViewById(R.id.fragment_promote_login_policy).performClick();
        started(WebActivity.class);

        // The plain login button signs in again with the stored profile. The guid then changes
        // from GUID-0000-0001 to GUID-OLD-0002, and that account's sex becomes F.
        view.findViewById(R.id.fragment_promote_login_button).performClick();
        AppRunner.settle(1500);
        assertEquals("GUID-OLD-0002", UserController.getGuid());
        assertEquals("F", StandInServer.state().getAsJsonArray("old_accounts").get(1).getAsJsonObject().get("sex").getAsString());
    }

    @Test
    public void noteBuiltFromTheButtonsIsSavedWithItsAlarmAndDeletedInEditMode() {
        MainActivity main = show(new My7FragmentRoot());
        // goodies_activate opens My7Fragment with the note page among its children.
        main.findViewById(R.id.fragment_my7_goodies_activate).performClick();
        AppRunner.settle(300);
        My7Fragment my7 = (My7Fragment) MainActivity.navigator.getCurrentFragment();
        My7NoteFragment note = child(my7, My7NoteFragment.class);
        View view = note.getView();

        view.findViewById(R.id.button_add).performClick();
        // On a screen one row high the grid scrolls, and the buttons brought into view show their own verb.
        RecyclerView grid = view.findViewById(R.id.recycleView_my_note_list);
        // The grid is forced to 50 px high against its 1000 px width, so only part of it is bound.
        // Scrolling 1000 px down brings position 6 into view, and scrolling back brings position
        // 1.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 50);
        grid.scrollBy(0, 1000);
        assertEquals("寄", ((TextView) row(grid, 6, R.id.btn_my7_note_item)).getText().toString());
        grid.scrollBy(0, -1000);
        assertEquals("購票", ((TextView) row(grid, 1, R.id.btn_my7_note_item)).getText().toString());
        // The grid is laid out again before each of the two clicks on position 0, because the
        // first click can rebind the rows. After the clicks and a 500 ms idle, the title reads
        // 提醒我買.
        row(laidOut(view, R.id.recycleView_my_note_list), 0, R.id.btn_my7_note_item).performClick();
        row(laidOut(view, R.id.recycleView_my_note_list), 0, R.id.btn_my7_note_item).performClick();
        idle(500);
        assertEquals("提醒我買", ((TextView) view.findViewById(R.id.txt_my7_note_title)).getText().toString());
        view.findViewById(R.id.fragment_my7_note_set).performClick();

        // Set starts the date lightbox with action flag 301. It is built by hand rather than
        // through answer because it starts the time lightbox itself and must later hand its own
        // result back to the main activity.
        Intent dateIntent = started(DatePickerLightboxActivity.class);
        assertEquals(301, dateIntent.getIntExtra("EXTRA_ACTION_FLAG", 0));
        DatePickerLightboxActivity date = Robolectric.buildActivity(DatePickerLightboxActivity.class, dateIntent).setup().get();
        pickDate(date, tomorrow());
        // Here the date lightbox is the caller, so the host stays resumed while the time picker's
        // result is passed to the date box.
        answer(date, TimePickerLightboxActivity.class, box -> {
            TimePicker picker = box.findViewById(R.id.timepicker_lightbox_timepicker);
            picker.setHour(9);
            picker.setMinute(30);
            box.findViewById(R.id.message_lightbox_positive_button).performClick();
        });
        // The date box finishes only after it has received the time, and only then does the main
        // activity get its result and save the note.
        assertTrue(date.isFinishing());
        shadowOf(main).receiveResult(dateIntent, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
        AppRunner.settle(500);

        // One note is stored, titled 買早餐, for tomorrow at 9:30. The next scheduled alarm fires
        // exactly at the note's time.
        My7Note[] notes = DataController.queryMy7Notes();
        assertEquals(1, notes.length);
        assertEquals("買早餐", notes[0].getTitle());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(notes[0].getTime());
        assertEquals(tomorrow().get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, time.get(Calendar.HOUR_OF_DAY));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertEquals(notes[0].getTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        RecyclerView list = laidOut(view, R.id.recycleView_my_note_list);
        assertEquals("買早餐", ((TextView) row(list, 0, R.id.txt_my_note_title)).getText().toString());
        // The time label is relative: a note for tomorrow at 9:30 reads 明天 9:30.
        assertEquals("明天 9:30", ((TextView) row(list, 0, R.id.txt_my_note_time)).getText().toString());

        // Edit mode is entered through the options item. The 2000 ms idle lets the rows show their
        // delete buttons before one is clicked.
        note.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        idle(2000);
        row(laidOut(view, R.id.recycleView_my_note_list), 0, R.id.fragment_my7_preorder_delete).performClick();
        AppRunner.settle(500);
        // Deleting the only note empties the table and leaves no scheduled alarm.
        assertEquals(0, DataController.queryMy7Notes().length);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * Sets only the date fields, so the hour, minute and second are the current ones.
     */
    private static Calendar day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        return c;
    }

    /**
     * Settles 50 ms at a time, at most 100 times (about 5 s), until the condition holds. It
     * returns without failing if the condition never holds, so the assertions after each call
     * decide the outcome.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppRunner.settle(50);
        }
    }

    /**
     * A member session plus a stored profile: name 王小明, gender F, birthday 1990-03-05, an email
     * and a mobile number. The profile and detail tests start from it.
     */
    private static void memberWithProfile() {
        member();
        UserController.updateProfile(new User("王小明", "F", day(1990, Calendar.MARCH, 5).getTimeInMillis(), "ming@mail.example", "0912345678", ""));
    }

    @Test
    public void profileShowsGenderAndBirthdayAndOpensItsDetailAndTheMostLikedBanner() {
        memberWithProfile();
        Date now = new Date();
        // Banner 7 has 12 likes and banner 8 has 3. Tapping the profile banner opens
        // BannerFragment with id 7, the one with more likes.
        DataController.insertPromoteBanners(new ArrayList<>(Arrays.asList(
                new PromoteBanner("7", "1", "夏日", "https://cdn.example/7.png", "https://promo.example/7", 2, "", now, now, "P1", "", 12),
                new PromoteBanner("8", "1", "秋日", "https://cdn.example/8.png", "https://promo.example/8", 1, "", now, now, "P2", "", 3))));
        MainActivity main = show(new My7ProfileFragment());
        List<String> texts = AppRunner.visibleTexts(main);
        // Gender F is shown as 小姐 and the birthday as 1990/3/5. The list of visible texts is the
        // failure message.
        assertTrue(texts.toString(), texts.contains("小姐") && texts.contains("1990/3/5"));

        main.findViewById(R.id.network_image).performClick();
        AppRunner.settle(300);
        Fragment banner = MainActivity.navigator.getCurrentFragment();
        assertTrue(banner instanceof BannerFragment);
        assertEquals(7L, banner.getArguments().getLong(BannerFragment.ARGS_ID));
        MainActivity.navigator.goBack();
        AppRunner.settle(300);
        main.findViewById(R.id.fragment_my7_profile_button).performClick();
        AppRunner.settle(300);
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof My7ProfileDetailFragment);
        assertEquals("王小明", ((TextView) main.findViewById(R.id.fragment_my7_profile_detail_name)).getText().toString());
    }

    /**
     * Checks the local email and phone checks before any call, then a refused submit, then an
     * accepted one.
     */
    @Test
    public void profileDetailSendsTheEditedProfileOnceEmailAndPhonePassAndTheServiceKnowsTheMember() {
        memberWithProfile();
        MainActivity main = show(new My7ProfileDetailFragment());
        main.findViewById(R.id.fragment_my7_profile_detail_gender).performClick();
        answer(main, ListLightboxActivity.class, box -> pickFromList(box, 0));
        main.findViewById(R.id.fragment_my7_profile_detail_birthday).performClick();
        answer(main, DatePickerLightboxActivity.class, box -> {
            // The date lightbox opens on the stored year, 1990, before the new date 1991-01-02 is
            // picked. The gender list's position 0 later reads back as M.
            assertEquals(1990, ((DatePicker) box.findViewById(R.id.DATE)).getYear());
            pickDate(box, day(1991, Calendar.JANUARY, 2));
        });
        TextView email = main.findViewById(R.id.fragment_my7_profile_detail_email);
        TextView phone = main.findViewById(R.id.fragment_my7_profile_detail_mobile);
        View submit = main.findViewById(R.id.fragment_my7_profile_detail_submit);
        // ming@ fails the email check and 0912 fails the phone check. Each shows its own toast and
        // no 003010 request is made.
        email.setText("ming@");
        submit.performClick();
        assertEquals(main.getString(R.string.fragment_my7_profile_detail_email_invalid), ShadowToast.getTextOfLatestToast());
        email.setText("ming@new.example");
        phone.setText("0912");
        submit.performClick();
        assertEquals(main.getString(R.string.fragment_my7_profile_detail_phone_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StandInServer.calls("003010"));

        // Removing the first old_accounts entry makes the service not know this member. The third
        // toast is then common_failure and the local gender stays F.
        StandInServer.state().getAsJsonArray("old_accounts").remove(0);
        phone.setText("0987654321");
        submit.performClick();
        await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(main.getString(R.string.common_failure), ShadowToast.getTextOfLatestToast());
        assertEquals("F", UserController.getUser().getGender());

        // After StandInServer.reset restores the account, the same form is sent again. The fourth
        // toast marks the reply, the account holds M, 1991/01/02 and the new phone, the local user
        // changes too, and the detail page closes.
        StandInServer.reset();
        submit.performClick();
        await(() -> ShadowToast.shownToastCount() == 4);
        JsonObject account = StandInServer.state().getAsJsonArray("old_accounts").get(0).getAsJsonObject();
        assertEquals("M", account.get("sex").getAsString());
        assertEquals("1991/01/02", account.get("birthDate").getAsString());
        assertEquals("0987654321", account.get("tel").getAsString());
        User user = UserController.getUser();
        assertEquals("M", user.getGender());
        assertEquals("ming@new.example", user.getEmail());
        assertTrue(UserController.hasLoggedIn());
        assertFalse(MainActivity.navigator.getCurrentFragment() instanceof My7ProfileDetailFragment);
    }

    @Test
    public void logoutFromTheProfileDetailAsksFirstAndEndsTheSession() {
        memberWithProfile();
        MainActivity main = show(new My7ProfileDetailFragment());
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        // The logout menu first opens a message lightbox with action flag 105. Only its positive
        // button leads to the single 003017 call, the cleared session and leaving the detail page.
        Intent box = answer(main, MessageLightboxActivity.class, b -> b.findViewById(R.id.message_lightbox_positive_button).performClick());
        assertEquals(105, box.getIntExtra("EXTRA_ACTION_FLAG", 0));
        await(() -> StandInServer.calls("003017") == 1);
        assertFalse(UserController.hasLoggedIn());
        assertNull(SessionManager.getMid());
        assertFalse(MainActivity.navigator.getCurrentFragment() instanceof My7ProfileDetailFragment);
    }

    @Test
    public void pushedFavouritesMergeEachItemsPickupsAndLeadToThePreorderAndStorePages() {
        // Five days ahead (5 × DAY_IN_MILLIS). 年菜 appears twice, with delivery types 1 and 2 and
        // barcodes 12345670 and 96385074. The wine gift has type 3, and 月餅 expired a day ago.
        long later = System.currentTimeMillis() + 5 * DateUtils.DAY_IN_MILLIS;
        DataController.insertPreorder(new ArrayList<>(Arrays.asList(
                preorder("年菜", 1, "12345670", false, later), preorder("年菜", 2, "96385074", false, later),
                preorder("紅酒禮盒", 3, "40170725", true, later),
                preorder("月餅", 1, "55123457", false, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))));
        // A launch carrying gcm_function_id 003992 makes My7Fragment open on pager page 2, the
        // favourites page.
        Intent push = new Intent(AppRunner.app(), MainActivity.class).putExtra("gcm_function_id", "003992");
        MainActivity main = show(push, () -> { }, new My7FragmentRoot());
        main.findViewById(R.id.fragment_my7_goodies_activate).performClick();
        AppRunner.settle(500);
        My7Fragment my7 = (My7Fragment) MainActivity.navigator.getCurrentFragment();
        assertEquals(2, ((ViewPager) my7.getView().findViewById(R.id.fragment_my7_viewpager)).getCurrentItem());
        // Only three rows remain in the preorder table, because the expired 月餅 is gone before the
        // list is read.
        try (Cursor left = main.getContentResolver().query(DatabaseContract.PreorderTable.buildUri(), null, null, null, null)) {
            assertEquals(3, left.getCount());
        }
        My7FavoriteFragment favourites = child(my7, My7FavoriteFragment.class);
        View view = favourites.getView();
        RecyclerView list = laidOut(view, R.id.recyclerView_my7_favorite);
        // The two 年菜 preorders share one row, so four inserted rows give two list items. The first
        // row shows the delivery part with barcode 96385074 and a store barcode image, and hides
        // other_store.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("年菜", ((TextView) row(list, 0, R.id.fragment_my7_preorder_title)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0, R.id.fragment_my7_preorder_delivery).getVisibility());
        assertEquals(View.GONE, row(list, 0, R.id.fragment_my7_preorder_other_store).getVisibility());
        assertEquals("96385074", ((TextView) row(list, 0, R.id.fragment_my7_preorder_delivery_barcode_text_delivery)).getText().toString());
        assertNotNull(((ImageView) row(list, 0, R.id.fragment_my7_preorder_delivery_barcode_store)).getDrawable());
        // Only the wine gift's row shows the wine warning.
        assertEquals(View.GONE, row(list, 0, R.id.fragment_my7_preorder_wine_warning).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1, R.id.fragment_my7_preorder_wine_warning).getVisibility());

        favourites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        idle(2000);
        // Row 1 is deleted before row 0, so the first deletion does not shift the position of the
        // row still to be deleted.
        row(laidOut(view, R.id.recyclerView_my7_favorite), 1, R.id.fragment_my7_preorder_delete).performClick();
        row(laidOut(view, R.id.recyclerView_my7_favorite), 0, R.id.fragment_my7_preorder_delete).performClick();
        AppRunner.settle(500);
        assertEquals(0, list.getAdapter().getItemCount());
        ((RadioGroup) view.findViewById(R.id.fragment_my7_favorites_radio_group)).check(R.id.fragment_my7_favorite_tab_store);
        Button empty = view.findViewById(R.id.fragment_my7_favorites_no_data_button);
        assertEquals(main.getString(R.string.fragment_my7_favorite_no_store_button), empty.getText().toString());
        empty.performClick();
        assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        ((RadioGroup) view.findViewById(R.id.fragment_my7_favorites_radio_group)).check(R.id.fragment_my7_favorite_tab_preorder);
        empty.performClick();
        AppRunner.settle(300);
        assertTrue(MainActivity.navigator.getCurrentFragment() instanceof PreorderFragment);
    }

    @Test
    public void aFavouriteStoreRowOpensThatStoreOnTheStoreTab() throws Exception {
        // Location and the store data update run first, then store 100003 is written as a
        // favourite. The favourites store tab therefore has exactly that row to tap.
        StoreRunner.locate(true);
        StoreRunner.runDataUpdate();
        StoreRunner.oldStore(DatabaseHelper.getInstance(AppRunner.app()).getWritableDatabase(), "100003", true);
        MainActivity main = show(new My7FragmentRoot());
        main.findViewById(R.id.fragment_my7_favorites_button).performClick();
        AppRunner.settle(500);
        View view = child((My7Fragment) MainActivity.navigator.getCurrentFragment(), My7FavoriteFragment.class).getView();
        ((RadioGroup) view.findViewById(R.id.fragment_my7_favorites_radio_group)).check(R.id.fragment_my7_favorite_tab_store);
        // Tapping the first laid-out row switches to tab 1 and shows StoreMapFragment with the
        // store named 市府門市.
        laidOut(view, R.id.recyclerView_my7_favorite).getChildAt(0).performClick();
        AppRunner.settle(1000);
        assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(StoreMapFragment.class, StoreRunner.shown(main).getClass());
        assertEquals("市府門市", ((TextView) main.findViewById(R.id.store_name_text)).getText().toString());
    }

    /**
     * Both ids are made from the barcode, so every preorder in a test gets its own ids. The
     * remaining fields are fixed, apart from name, delivery type, wine flag and expiry.
     */
    private static Preorder preorder(String name, int deliveryType, String barcode, boolean wine, long expiry) {
        return new Preorder("A", "P" + barcode, "I" + barcode, "1", name, new Date(expiry), deliveryType, 300, barcode, wine, "https://cdn.example/p.png");
    }
}
