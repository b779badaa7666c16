// Stand-in for the store's task that delivers the in-app update info; not the real code.
package e.c.b.d.a.a;

import android.os.Handler;
import android.os.Looper;

public class d_2 {
    public interface OnSuccessListener {
        void a(a_2 info);
    }

    private final a_2 result;

    d_2(a_2 result) {
        this.result = result;
    }

    /**
     * Calls the listener with the info, posted on the main looper.
     */
    public d_2 a(OnSuccessListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(result));
        return this;
    }
}
