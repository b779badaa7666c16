/*
 * Fills the DisconnectDialog's label field and ad placeholder field from its root view by id and
 * type, failing with the quoted field name when an id is missing; unbind sets both fields back to
 * null.
 */
package ge.georgiandev.vpn.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ge.georgiandev.vpn.R;

public class DisconnectDialog_ViewBinding implements Unbinder {
    private DisconnectDialog target;

    public DisconnectDialog_ViewBinding(DisconnectDialog target, View source) {
        this.target = target;
        target.disconnectLabel = Utils.findRequiredViewAsType(source, R.id.disconnect_label, "field 'disconnectLabel'", TextView.class);
        target.frameLayout = Utils.findRequiredViewAsType(source, R.id.fl_adplaceholder, "field 'frameLayout'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        target.disconnectLabel = null;
        target.frameLayout = null;
    }
}
