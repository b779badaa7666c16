package ge.georgiandev.vpn.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.b.c_2;

import ge.georgiandev.vpn.R;

/**
 * Fills the four location_item views of the holder by id. Each string names the field that the
 * lookup targets.
 */
public class RegionListAdapter$ViewHolder_ViewBinding implements Unbinder {
    public RegionListAdapter$ViewHolder_ViewBinding(RegionListAdapter.ViewHolder target, View source) {
        target.cityLabel = c_2.b(source, R.id.location_cities_label, "field 'cityLabel'", TextView.class);
        target.regionTitle = c_2.b(source, R.id.location_title, "field 'regionTitle'", TextView.class);
        target.locationIconIv = c_2.b(source, R.id.location_icon, "field 'locationIconIv'", AppCompatImageView.class);
        target.locationSelectedIv = c_2.b(source, R.id.location_selected_icon, "field 'locationSelectedIv'", AppCompatImageView.class);
    }
}
