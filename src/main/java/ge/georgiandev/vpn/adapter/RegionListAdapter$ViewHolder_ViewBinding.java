/*
 * Fills the four view fields of a RegionListAdapter.ViewHolder from its item view by id and type.
 * Each lookup fails with the quoted field name when the id is missing, and unbind sets all four
 * fields back to null.
 */
package ge.georgiandev.vpn.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ge.georgiandev.vpn.R;

public class RegionListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private RegionListAdapter.ViewHolder target;

    public RegionListAdapter$ViewHolder_ViewBinding(RegionListAdapter.ViewHolder target, View source) {
        this.target = target;
        // cityLabel is bound here, but onBindViewHolder sets only the title, the icon and the
        // selection mark.
        target.cityLabel = Utils.findRequiredViewAsType(source, R.id.location_cities_label, "field 'cityLabel'", TextView.class);
        target.regionTitle = Utils.findRequiredViewAsType(source, R.id.location_title, "field 'regionTitle'", TextView.class);
        target.locationIconIv = Utils.findRequiredViewAsType(source, R.id.location_icon, "field 'locationIconIv'", AppCompatImageView.class);
        target.locationSelectedIv = Utils.findRequiredViewAsType(source, R.id.location_selected_icon, "field 'locationSelectedIv'", AppCompatImageView.class);
    }

    @Override
    public void unbind() {
        target.cityLabel = null;
        target.regionTitle = null;
        target.locationIconIv = null;
        target.locationSelectedIv = null;
    }
}
