/*
 * Onboarding shown on first launch: a ViewPager of three slide layouts with a row of bullet dots
 * marking the current page. onCreate binds the views, fills the pager and clears the first-launch
 * flag, so later launches go straight from the splash to GhostMain. The start button opens
 * GhostMain and closes this screen.
 */
package ge.georgiandev.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import ge.georgiandev.vpn.R;
import ge.georgiandev.vpn.helpers.AppPrefs;

public class StepsActivity extends AppCompatActivity
{
    /**
     * Bound by ButterKnife.bind in onCreate; null before that call.
     */
    @BindView(R.id.welcome_dots_layout)
    LinearLayout dotsLayout;

    @BindView(R.id.start_button)
    Button startBtn;

    @BindView(R.id.privacy_policy_tv)
    TextView privacyPolicyTv;

    @BindView(R.id.viewPager)
    ViewPager viewPager;

    private TextView[] dotViews;
    private int[] layoutIds;
    private SlidesAdapter slidesAdapter;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            updateDots(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    /**
     * Rebuilds the whole indicator on each call: removes the old dots, creates one bullet per
     * slide layout in the inactive colour, then colours the current one. currentPosition must lie
     * between 0 and layoutIds.length - 1.
     */
    private void updateDots(int currentPosition)
    {
        dotViews = new TextView[layoutIds.length];

        int currentColor = ContextCompat.getColor(this, R.color.btn_do_color_purple_light);
        int colorInactive = ContextCompat.getColor(this, R.color.green_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dotViews.length; i++)
        {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35.0f);
            dotViews[i].setTextColor(colorInactive);
            dotsLayout.addView(dotViews[i]);
        }

        if (dotViews.length > 0)
        {
            dotViews[currentPosition].setTextColor(currentColor);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps);
        ButterKnife.bind(this);
        // Set before updateDots and the adapter, since both size themselves from this array.
        layoutIds = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide3};
        updateDots(0);

        slidesAdapter = new SlidesAdapter();
        viewPager.setAdapter(slidesAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Cleared as soon as the screen opens, so leaving mid-way still counts as having seen the
        // onboarding.
        AppPrefs.setFirstLaunch(this,false);

        Spanned spanned = Html.fromHtml(getString(R.string.steps_privacy_label));

        privacyPolicyTv.setText(spanned);
        privacyPolicyTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Takes a View so it can serve as a click handler; finish keeps this screen off the back
     * stack.
     */
    public void startButtonPressed(View view){

        startActivity(new Intent(this,GhostMain.class));
        finish();

    }

    /**
     * One page per layout id; each page's inflated view is also its key object.
     */
    public class SlidesAdapter extends PagerAdapter
    {

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {

            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutIds[position], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount()
        {
            return layoutIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj)
        {
            // A page belongs to a key only if they are the same view instance, as returned by
            // instantiateItem.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            View view = (View) object;
            container.removeView(view);
        }

    }
}
