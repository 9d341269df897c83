/*
 * Shows the map page for map type "2". The constructor passes its own layout to the
 * CheckInMapFragment base. newInstance stores the requested type in the fragment arguments under
 * "map_type".
 */
package veldedex.seven.fragment;

import app.card.ui.CheckInMapFragment;

import android.os.Bundle;

import veldedex.seven.R;

/**
 * NaluwanMapFragment - 地圖類型 "2" 的地圖頁面
 */
public class NaluwanMapFragment extends CheckInMapFragment {

    public NaluwanMapFragment() {
        super(R.layout.fragment_naluwan_map);
    }

    /**
     * 建立 NaluwanMapFragment 實例
     *
     * @param mapType 地圖類型，空值時使用 "2"
     * @return NaluwanMapFragment 實例
     */
    public static NaluwanMapFragment newInstance(String mapType) {
        NaluwanMapFragment fragment = new NaluwanMapFragment();
        Bundle args = new Bundle();
        // A null or empty mapType becomes "2", the same value getDefaultMapType returns, so
        // newInstance(null) and newInstance("") both store "2". Any other string, such as "1", is
        // stored as given.
        args.putString("map_type", mapType != null && !mapType.isEmpty() ? mapType : "2");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getDefaultMapType() {
        return "2";
    }
}
