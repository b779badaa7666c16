package ge.georgiandev.vpn.views;

import android.view.View;

/**
 * Holds a decoration view of the dashboard.
 */
public class DecorationHolder {

    final View view;

    public DecorationHolder(View view) {
        this.view = view;
    }
}
