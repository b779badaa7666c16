/*
 * Shows the help screen, records through AppPrefs that help has been seen each time it is created,
 * and closes with the same enter/exit animation pair whether the user taps the back image or the
 * system back key.
 */
package ge.georgiandev.vpn.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.helpers.AppPrefs;

/**
 * activity used for showing a help container
 */
public class HelpActivity extends AppCompatActivity {

    ImageView backButton;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the activity has been asked to finish, so this animation pair replaces the
        // default closing transition.
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ButterKnife.bind(this);
        AppPrefs.setHelpSeen(getApplicationContext(), true);
        backButton.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.enter, R.anim.exit);
        });
    }
}
