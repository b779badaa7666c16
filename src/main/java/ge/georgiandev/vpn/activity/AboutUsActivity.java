/*
 * Screen that shows a fixed version label: onCreate inflates the layout, binds the views and
 * writes the text, and leaving with Back plays the app's enter and exit animations.
 */
package ge.georgiandev.vpn.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import ge.georgiandev.vpn.R;

/**
 * Shows the app's version.
 */
public class AboutUsActivity extends AppCompatActivity {

    TextView versionTv;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed() so the animations apply to the finish that call
        // started.
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);
        versionTv.setText("V 1.9.53");
    }
}
