/*
 * Shows the map page for map type "1". The constructor passes its own layout to the
 * CheckInMapFragment base. newInstance stores the requested type in the fragment arguments under
 * "map_type".
 */
package veldedex.seven.fragment;

import app.card.ui.CheckInMapFragment;

import android.os.Bundle;

import veldedex.seven.R;

/**
 * SpringMapFragment - 地圖類型 "1" 的地圖頁面
 */
public class SpringMapFragment extends CheckInMapFragment {

    public SpringMapFragment() {
        super(R.layout.fragment_spring_map);
    }

    /**
     * 建立 SpringMapFragment 實例
     *
     * @param mapType 地圖類型，空值時使用 "1"
     * @return SpringMapFragment 實例
     */
    public static SpringMapFragment newInstance(String mapType) {
        SpringMapFragment fragment = new SpringMapFragment();
        Bundle args = new Bundle();
        // A null or empty mapType becomes "1", the same value getDefaultMapType returns, so
        // newInstance(null) and newInstance("") both store "1". Any other string, such as "2", is
        // stored as given.
        args.putString("map_type", mapType != null && !mapType.isEmpty() ? mapType : "1");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getDefaultMapType() {
        return "1";
    }
}
