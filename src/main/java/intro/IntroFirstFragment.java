/*
 * Onboarding page that only inflates fragment_intro_first; it keeps no state and takes no
 * arguments.
 */
package intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import veldedex.seven.R;

/**
 * The first onboarding page of the welcome screen.
 */
public class IntroFirstFragment extends Fragment {

    /**
     * Fresh page each call; no Bundle is set, so there is nothing to restore.
     */
    public static IntroFirstFragment newInstance() {
        return new IntroFirstFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_intro_first, container, false);
    }
}
