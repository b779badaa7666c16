// Stand-in for the store's in-app update manager; not the real code. The store is not here, so
// no update is ever available.
package e.c.b.d.a.a;

import android.app.Activity;
import android.content.IntentSender;

public class b {
    private static final int UPDATE_NOT_AVAILABLE = 1;

    b() {
    }

    /**
     * Asks for the update info.
     */
    public d_2 a() {
        return new d_2(new a_2(UPDATE_NOT_AVAILABLE));
    }

    /**
     * Starts the update flow, which cannot be done without the store.
     */
    public void a(a_2 info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No update flow: the store is not here");
    }
}
