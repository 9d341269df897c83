/*
 * Onboarding page that only inflates fragment_intro_second, with no state or arguments.
 */
package intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import veldedex.seven.R;

/**
 * The second onboarding page of the welcome screen.
 */
public class IntroSecondFragment extends Fragment {

    /**
     * Returns a new page on every call, with no arguments attached.
     */
    public static IntroSecondFragment newInstance() {
        return new IntroSecondFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; passing false leaves that to the fragment manager.
        return inflater.inflate(R.layout.fragment_intro_second, container, false);
    }
}
