/*
 * Base fragment for screens that report to Google Analytics: onCreate gets the application's
 * default Tracker, and both send methods send nothing when no tracker was obtained.
 */
package veldedex.seven.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import veldedex.seven.utils.GlobalApplication;

import java.util.Map;

public abstract class GAFragment extends Fragment {
    Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalApplication application = (GlobalApplication) getActivity().getApplication();
        tracker = application.getDefaultTracker();
    }

    public void sendAnalyticsScreenMsg(String screenName, Map<String, String> params) {
        if (tracker != null) {
            Log.e("GA Tracker", "screen_name: " + screenName);
            tracker.setScreenName(screenName);
            tracker.send(params);

        }
    }

    public void sendAnalyticsEventMsg(Map<String, String> params) {
        if (tracker != null) {
            Log.e("GA Tracker", "send_event");
            // Clearing the screen name keeps a name set earlier from being attached to this event
            // hit.
            tracker.setScreenName(null);
            tracker.send(params);
        }
    }
}
