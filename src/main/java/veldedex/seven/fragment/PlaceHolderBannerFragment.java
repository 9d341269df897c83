/*
 * Inflates a fixed banner layout and adds no data, listeners or state.
 */
package veldedex.seven.fragment;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import veldedex.seven.R;

public class PlaceHolderBannerFragment extends Fragment {
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PlaceHolderBannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_placeholder_banner, container, false);

        return rootView;
    }
}
