package g.a.a.c;

import android.view.View;

/**
 * Holds a decoration view of the dashboard.
 */
public class e_2 {

    final View view;

    public e_2(View view) {
        this.view = view;
    }
}
