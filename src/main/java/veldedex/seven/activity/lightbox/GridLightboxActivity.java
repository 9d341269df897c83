/*
 * A multi-select grid of regions whose choices are returned to a fragment. launch puts the region
 * list in a static field before starting the screen, and onCreate reads it back and builds one
 * GridItem per region from the names, types and icon strings that AppUtils collects. Earlier
 * selections arrive as a boolean array under EXTRA_DEFAULT_CHECKED. Tapping a cell's image flips
 * both the item and its slot in that array. Confirm returns the array, plus the labels of the
 * checked items under EXTRA_SQL_WHERE_CLAUSE.
 */
package veldedex.seven.activity.lightbox;

import app.core2.ServiceItem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import veldedex.seven.R;
import veldedex.seven.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class GridLightboxActivity extends BaseLightboxActivity {

    /**
     * Static, so it passes the list from launch to onCreate without putting it in the intent;
     * onCreate substitutes an empty list when it is null.
     */
    public static List<ServiceItem> regions;
    private static Activity hostActivity;

    /**
     * Index-aligned with the grid cells and returned as EXTRA_DEFAULT_CHECKED, so a caller can
     * send it back to restore the same selection next time.
     */
    private boolean[] checked;

    public static void launch(Fragment fragment, int requestCode, Intent extra, List<ServiceItem> regions) {

        // The caller's own intent is changed in place; any extras it already carries, such as
        // EXTRA_DEFAULT_CHECKED, reach onCreate.
        extra.setClass(fragment.getContext(), GridLightboxActivity.class); // 設定要轉以去的 ctvity
        // Must be assigned before startActivityForResult because onCreate reads this field.
        GridLightboxActivity.regions = regions;
        fragment.startActivityForResult(extra, requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        // Held only until this screen is created; the adapter loads images with this screen.
        hostActivity = fragment.getActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        setLightboxTitle(getString(R.string.title_region));
        hostActivity = null;

            /* Initialize */
        checked = getIntent().getBooleanArrayExtra("EXTRA_DEFAULT_CHECKED");
        if(regions == null) regions = new ArrayList<>();
        // The three arrays are read with the same index up to keys.length, so labels and uris need
        // at least as many entries as keys.
        final String[] keys = AppUtils.collectMainNames(regions);
        final String[] labels = AppUtils.collectMainTypes(regions);
        final String[] uris = AppUtils.collectIconDs(regions);

        final GridItem[] items = new GridItem[keys.length];
        // One flag per item, so toggling any cell has a slot; a missing array starts all unchecked.
        checked = java.util.Arrays.copyOf(checked != null ? checked : new boolean[0], keys.length);

        // Example: a saved array of {true} with three regions is padded to {true, false, false},
        // so the cells start checked, unchecked, unchecked.
        for (int i = 0; i < keys.length; i++) {

            if (i >= checked.length) items[i] = new GridItem(false, uris[i], keys[i], labels[i]);
            else items[i] = new GridItem(checked[i], uris[i], keys[i], labels[i]);
        }

        // Initialize grid view
        RecyclerView gridView = (RecyclerView) findViewById(R.id.RECYCLER);
        // Three cells per row.
        gridView.setLayoutManager(new GridLayoutManager(this, 3));
        gridView.setAdapter(new GridAdapter(items));

        findViewById(R.id.STATUS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collects label, which comes from collectMainTypes, not the key shown as the
                // cell's text; the order follows the grid.
                ArrayList<String> selected = new ArrayList<>();

                for (GridItem item : items) {
                    if (item.checked) selected.add(item.label);
                }

                Intent intent = new Intent();
                // The same array the click handler updates, so it always mirrors the items'
                // checked flags.
                intent.putExtra("EXTRA_DEFAULT_CHECKED", checked);
                intent.putStringArrayListExtra("EXTRA_SQL_WHERE_CLAUSE", selected);

                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        findViewById(R.id.CROSS).setVisibility(View.VISIBLE);
    }

    // ============================================================
    // Private inner classes
    // ============================================================

    private class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

        /**
         * The same array that onCreate's confirm listener walks, so toggles made here are what
         * gets returned.
         */
        private GridItem[] items;
        /**
         * Overwritten on every bind; it only refers to the last bound item.
         */
        private GridItem current;

        public GridAdapter(GridItem[] items) {
            this.items = items;
        }

        @Override
        public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GridViewHolder(getLayoutInflater().inflate(R.layout.grid_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public void onBindViewHolder(GridViewHolder holder, int position) {

            // Glide tied to this activity drops the load when the screen goes away; the default
            // icon shows until the image arrives.
            current = items[position];
            com.bumptech.glide.Glide.with(GridLightboxActivity.this)
                    .load(current.imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.image_default_icon)
                    .into(holder.image);

            // Set on every bind because recycled holders keep the previous cell's visibility.
            if (current.checked) holder.checkMark.setVisibility(View.VISIBLE);
            else holder.checkMark.setVisibility(View.GONE);

            holder.label.setText(current.key);
        }

        class GridViewHolder extends RecyclerView.ViewHolder {

            ImageView image;
            ImageView checkMark;
            TextView label;

            public GridViewHolder(View itemView) {
                super(itemView);

                label = (TextView) itemView.findViewById(R.id.LABEL);

                image = (ImageView) itemView.findViewById(R.id.IMAGE);
                // Only the image toggles selection; tapping the label does nothing.
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The position is read at click time, so it matches the cell as currently
                        // bound. The flipped value is copied into checked so the returned array
                        // agrees with the items.
                        GridItem item = items[GridViewHolder.this.getBindingAdapterPosition()];
                        item.checked = !item.checked;
                        checked[GridViewHolder.this.getBindingAdapterPosition()] = item.checked;

                        // Rebinds every cell, which redraws this cell's check mark.
                        GridAdapter.this.notifyDataSetChanged();
                    }
                });

                checkMark = (ImageView) itemView.findViewById(R.id.RES_18);
            }
        }
    }

    /**
     * The checked flag is mutable and flipped by the click handler; the other fields are set once
     * from the region data.
     */
    private class GridItem {

        private boolean checked;
        private String imageUrl;
        private String key;
        private String label;

        public GridItem(boolean checked, String imageUrl, String key, String label) {
            this.checked = checked;
            this.imageUrl = imageUrl;
            this.key = key;
            this.label = label;
        }
    }
}
