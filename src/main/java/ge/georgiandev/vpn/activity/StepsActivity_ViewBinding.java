/*
 * Binds the views of a StepsActivity: the constructor looks up four views in source by id, casts
 * each to its field type and stores it on the target, and sends clicks on the start button to
 * startButtonPressed. unbind clears those fields and the click listener and sets startView to
 * null, so it expects one call after the constructor.
 */
package ge.georgiandev.vpn.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ge.georgiandev.vpn.R;

public class StepsActivity_ViewBinding implements Unbinder {
    private StepsActivity target;
    private View startView;

    public StepsActivity_ViewBinding(final StepsActivity target, View source) {
        this.target = target;
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
        target.dotsLayout = Utils.findRequiredViewAsType(source, R.id.layoutDots, "field 'dotsLayout'", LinearLayout.class);
        target.privacyPolicyTv = Utils.findRequiredViewAsType(source, R.id.privacy_policy_label, "field 'privacyPolicyTv'", TextView.class);
        // The start button is looked up once and used for both the field and the click hook;
        // startView keeps it so unbind can remove the listener later.
        View view = Utils.findRequiredView(source, R.id.start_button, "field 'startBtn' and method 'startButtonPressed'");
        target.startBtn = Utils.castView(view, R.id.start_button, "field 'startBtn'", Button.class);
        startView = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so one press reaches
        // startButtonPressed once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.startButtonPressed(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        target.viewPager = null;
        target.dotsLayout = null;
        target.privacyPolicyTv = null;
        target.startBtn = null;
        startView.setOnClickListener(null);
        startView = null;
    }
}
