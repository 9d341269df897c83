/*
 * A compound view that inflates a layout holding an icon child and a text child, and shows exactly
 * one of them according to a ShowType. The chosen type is stored so callers can read it back.
 */
package veldedex.seven.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veldedex.seven.R;

public class StoreSearchCancelButton extends RelativeLayout {

    public enum ShowType {
        ICON,
        TEXT
    }

    private ImageView iconView;
    private TextView textView;

    private ShowType showType;

    public StoreSearchCancelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {

        // Inflates with this view as the root, so the children attach directly here and can be
        // found by ID on the next lines.
        LayoutInflater.from(context).inflate(R.layout.view_store_search_cancel_button, this);

        iconView = findViewById(R.id.iconView);
        textView = findViewById(R.id.textView);

        // Setting TEXT here does not touch visibility, so the layout file's own visibility holds
        // until setShowType is first called.
        this.showType = ShowType.TEXT;
    }


    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;

        // Any value other than ICON, including null, shows the text and hides the icon.
        if (showType == ShowType.ICON) {
            textView.setVisibility(GONE);
            iconView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(VISIBLE);
            iconView.setVisibility(GONE);
        }
    }
}
