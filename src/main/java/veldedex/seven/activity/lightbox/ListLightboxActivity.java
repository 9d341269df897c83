/*
 * A bottom-sheet option list whose contents and result depend on the action flag. The county flow
 * uses two instances: flag 201 shows counties and starts a second copy of itself with flag 202 and
 * request 100. That copy stores the chosen county and area in static fields and finishes with a
 * bare RESULT_OK, then the first copy reads the fields in onActivityResult and returns both. One
 * showDialog overload starts the list for a fragment's result; the other starts it from an
 * activity with no result expected.
 */
package veldedex.seven.activity.lightbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import veldedex.seven.R;
import veldedex.seven.config.DatabaseContract;
import veldedex.seven.controller.DataController;

/**
 * Bottom-sheet list of options chosen by EXTRA_ACTION_FLAG: 200 gender, 201 county and then (202)
 * its area, 203 the apps to share promotion EXTRA_UID with, 204 coffee delivery period. Any other
 * flag leaves the list without an adapter or click handling.
 */
public class ListLightboxActivity extends BaseLightboxActivity {

    /**
     * Static so the flag 202 instance can write them and the flag 201 instance can read them once
     * its child finishes, since the child's result intent carries no data.
     */
    private static String county;
    private static String area;
    private String title;
    private boolean resumed;
    private ListView listView;

    public static void showDialog(Fragment fragment, int actionFlag, int requestCode) {
        // The requestCode is delivered to the fragment's onActivityResult.
        fragment.startActivityForResult(new Intent(fragment.getContext(), ListLightboxActivity.class).putExtra("EXTRA_ACTION_FLAG", actionFlag), requestCode);
        fragment.requireActivity().overridePendingTransition(R.anim.lightbox_enter_transition, R.anim.lightbox_exit_transition);
    }

    /**
     * Opens the list with the given extras; no result is expected.
     */
    public static void showDialog(Activity activity, int actionFlag, Intent intent) {
        // The caller's intent is changed in place, and any action flag it already held is
        // overwritten.
        intent.setClass(activity, ListLightboxActivity.class);
        intent.putExtra("EXTRA_ACTION_FLAG", actionFlag);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.lightbox_enter_transition, R.anim.lightbox_exit_transition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 此為接收 child activity 回傳
        if (resultCode == RESULT_OK && requestCode == 100) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("EXTRA_COUNTY", county)
                    .putExtra("EXTRA_AREA", area));
            finish();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_sheet_dialog);

        title = getString(R.string.take_select);
        listView = (ListView) findViewById(R.id.LIST_VIEW);

        switch (getIntent().getIntExtra("EXTRA_ACTION_FLAG", -1)) {

            /** select gender */
            case 200:
                setLightboxTitle(getString(R.string.title_gender));
                listView.setAdapter(new OptionAdapter(ListLightboxActivity.this
                        , getResources().getStringArray(R.array.GENDER_ARRAY)
                        , 0));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        Intent intent = new Intent();
                        // Returns the displayed gender text, not its position in the array.
                        intent.putExtra("EXTRA_GENDER", adapterView.getAdapter().getItem(i).toString());

                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    }
                });
                break;

            /** select county; its area list (202) answers request 100 */
            case 201: {
                setLightboxTitle(getString(R.string.fragment_store_choose_local));
                // The same array backs the adapter and the click handler, so row i is counties[i].
                final String[] counties = DataController.queryCounties();
                listView.setAdapter(new OptionAdapter(this, counties, 0));
                listView.setOnItemClickListener((adapterView, view, i, l) -> startActivityForResult(
                        new Intent(this, ListLightboxActivity.class).putExtra("EXTRA_ACTION_FLAG", 202)
                                .putExtra("EXTRA_COUNTY", counties[i]), 100));
                break;
            }

            /** select area of EXTRA_COUNTY */
            case 202: {
                final String chosenCounty = getIntent().getStringExtra("EXTRA_COUNTY");
                setLightboxTitle(chosenCounty);
                // The county comes from the parent's extra and is passed unchanged to the area
                // query.
                final String[] areas = DataController.queryAreas(chosenCounty);
                listView.setAdapter(new OptionAdapter(this, areas, 0));
                listView.setOnItemClickListener((adapterView, view, i, l) -> {
                    county = chosenCounty;
                    area = areas[i];
                    // No data is attached; the parent picks up county and area from the static
                    // fields.
                    setResult(RESULT_OK);
                    finish();
                });
                break;
            }

            /** share promotion EXTRA_UID: the chosen app taking a text gets its title and link */
            case 203: {
                setLightboxTitle(getString(R.string.button_share));
                // Lists every activity that accepts a plain-text send. labels is filled in the
                // same order, so row i is apps.get(i).
                final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
                        new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);
                final String[] labels = new String[apps.size()];
                for (int i = 0; i < labels.length; i++)
                    labels[i] = apps.get(i).loadLabel(getPackageManager()).toString();
                listView.setAdapter(new OptionAdapter(this, labels, 0));
                listView.setOnItemClickListener((adapterView, view, i, l) -> {
                    // The cursor is closed by try-with-resources. The row is looked up by
                    // EXTRA_UID, which becomes "-1" when that extra is missing.
                    try (Cursor c = getContentResolver().query(DatabaseContract.PromoteTable.buildUri(),
                            new String[]{"_title", "_link_url"}, "_id =?",
                            new String[]{String.valueOf(getIntent().getLongExtra(Intent.EXTRA_UID, -1))}, null)) {
                        if (c.moveToFirst()) {
                            ActivityInfo app = apps.get(i).activityInfo;
                            // Targets the chosen activity by package and class. The subject is the
                            // promotion title, and the text is the title, a newline and the link.
                            startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .setClassName(app.packageName, app.name)
                                    .putExtra(Intent.EXTRA_SUBJECT, c.getString(0))
                                    .putExtra(Intent.EXTRA_TEXT, c.getString(0) + "\n" + c.getString(1)));
                        }
                    }
                    // Finishes even when no row matched, and sets no result, so a caller waiting
                    // for one receives RESULT_CANCELED.
                    finish();
                });
                break;
            }

            /** select coffee delivery period: its index */
            case 204:
                setLightboxTitle(getString(R.string.fragment_cafe_outside_time));
                listView.setAdapter(new OptionAdapter(this,
                        getResources().getStringArray(R.array.coffee_delivery_period_button_text), 0));
                listView.setOnItemClickListener((adapterView, view, i, l) -> {
                    // Returns the row position, not its text; for example, tapping the third
                    // period returns 2.
                    setResult(RESULT_OK, new Intent().putExtra("EXTRA_COFFEE_DELIVERY_PERIOD", i));
                    finish();
                });
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // ============================================================
    // Private inner classes
    // ============================================================

    private class OptionAdapter extends ArrayAdapter<String> {

        /**
         * style picks the row layout in getView; every call in this class passes 0, the
         * single-line layout.
         */
        private int style;
        /**
         * Only when this is set does each row get a left icon, indexed by position, so it then
         * needs an entry for every row.
         */
        private int[] iconResIds;

        public OptionAdapter(Context context, String[] values, int style) {
            // Passes resource 0 because getView inflates its own layout and never uses the
            // superclass's.
            super(context, 0, values);
            this.style = style;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A new row is inflated only when no view is recycled; the ViewHolder is stored as the
            // tag so reused rows skip findViewById.
            if (convertView == null) {

                switch (style) {
                    case 0:
                        convertView = getLayoutInflater().inflate(R.layout.list_item_single_line, parent, false);
                        break;
                    case 1:
                        convertView = getLayoutInflater().inflate(R.layout.list_item_icon_left_compact, parent, false);
                        break;
                    // Style 2 and any unknown style both use the full-size icon layout.
                    case 2:
                    default:
                        convertView = getLayoutInflater().inflate(R.layout.list_item_icon_left, parent, false);
                        break;
                }

                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.label.setText(getItem(position));

            if (iconResIds != null) {
                // Icons are placed on the label's left with intrinsic bounds; the top, right and
                // bottom slots are cleared.
                viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(iconResIds[position], 0, 0, 0);
            }

            return convertView;
        }

        private class ViewHolder {

            private TextView label;
            public ViewHolder(View converView) {
                // Every layout that getView can inflate needs a TextView with the id TEXT, or
                // label is null.
                label = (TextView) converView.findViewById(R.id.TEXT);
            }
        }
    }
}
