// Stand-in for the store's in-app update manager factory; not the real code.
package e.c.b.d.a.a;

import android.content.Context;

public final class c_2 {
    private c_2() {
    }

    public static b a(Context context) {
        return new b();
    }
}
