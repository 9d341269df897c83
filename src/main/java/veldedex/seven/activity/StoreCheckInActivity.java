/*
 * Hosts the store check-in screen: it sets the layout, makes the close button finish the activity,
 * and adds a StoreCheckInFragment to the MainContainer view through the support fragment manager.
 */
package veldedex.seven.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import veldedex.seven.R;
import veldedex.seven.fragment.StoreCheckInFragment;

public class StoreCheckInActivity extends AppCompatActivity {

    private void onCloseClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_check_in);

        findViewById(R.id.button_close).setOnClickListener(this::onCloseClick);

        // add the fragment
        getSupportFragmentManager().beginTransaction()
                .x(true)
                .d(R.id.MainContainer, StoreCheckInFragment.class, null)
                .i();

    }

}
