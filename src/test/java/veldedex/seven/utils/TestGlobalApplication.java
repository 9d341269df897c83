package veldedex.seven.utils;

import java.lang.reflect.Field;

import app.core2.DatabaseHelper;
import app.core2.FlowController;
import app.store.SessionManager;
import common.MemberPrefs;
import veldedex.seven.AppRunner;

/**
 * The application Robolectric makes for each test: it first clears what the app keeps in statics
 * from the previous test's application (the database helper, WorkManager and the job queue, the
 * start-from-push flag, the pending feature, the session values the login keeps in memory, the
 * last message shown).
 */
public class TestGlobalApplication extends GlobalApplication {

    @Override
    public void onCreate() {
        try {
            clear(DatabaseHelper.class, "instance", null);
            clear(AppUtils.class, "lastMessage", "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        GlobalApplication.bStartFromFcm = false;
        FlowController.getInstance().reset();
        SessionManager.clearCachedValues();
        MemberPrefs.setStatus("");
        super.onCreate();
        try {
            AppRunner.freshBackgroundWork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
