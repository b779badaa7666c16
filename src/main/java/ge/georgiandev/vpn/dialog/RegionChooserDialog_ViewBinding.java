/*
 * Binder that fills three view fields of a RegionChooserDialog from its inflated view in the
 * constructor and clears them in unbind(). The dialog's code can use those fields only between the
 * two calls.
 */
package ge.georgiandev.vpn.dialog;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ge.georgiandev.vpn.R;

/**
 * Binds the spinner, the empty-list label and the list of dialog_list.
 */
public class RegionChooserDialog_ViewBinding implements Unbinder {
    private RegionChooserDialog target;

    public RegionChooserDialog_ViewBinding(RegionChooserDialog target, View source) {
        this.target = target;
        // findRequiredViewAsType throws if the id is absent from the view or the view has a
        // different class. The quoted text names the field in that error.
        target.regionsProgressBar = Utils.findRequiredViewAsType(source, R.id.regions_progress_bar, "field 'regionsProgressBar'", ProgressBar.class);
        target.noServerTv = Utils.findRequiredViewAsType(source, R.id.no_server_tv, "field 'noServerTv'", TextView.class);
        target.regionsRecyclerView = Utils.findRequiredViewAsType(source, R.id.regions_recycler_view, "field 'regionsRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        // Nulling the fields drops the dialog's references to views whose layout has been torn
        // down.
        target.regionsProgressBar = null;
        target.noServerTv = null;
        target.regionsRecyclerView = null;
    }
}
