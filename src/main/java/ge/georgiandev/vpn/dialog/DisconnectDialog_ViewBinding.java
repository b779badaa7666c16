package ge.georgiandev.vpn.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.b.c_2;

import ge.georgiandev.vpn.R;

/**
 * Binds the label and the frame that showNativeAd and showAdlessLayout fill.
 */
public class DisconnectDialog_ViewBinding implements Unbinder {
    public DisconnectDialog_ViewBinding(DisconnectDialog target, View source) {
        target.disconnectLabel = c_2.b(source, R.id.disconnect_label, "field 'disconnectLabel'", TextView.class);
        target.frameLayout = c_2.b(source, R.id.fl_adplaceholder, "field 'frameLayout'", FrameLayout.class);
    }
}
