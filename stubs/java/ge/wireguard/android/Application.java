// Stand-in for the WireGuard app's Application class, which holds the backend and the tunnel
// manager; not the real code.
package ge.wireguard.android;

import ge.wireguard.android.backend.GoBackend;
import ge.wireguard.android.backend.b;
import ge.wireguard.android.g.b0;

import java.util.concurrent.CompletableFuture;

public class Application extends android.app.Application {
    private static Application instance;
    private CompletableFuture<b> backendFuture;
    private b0 tunnelManager;

    public static Application get() {
        return instance;
    }

    public static b0 getTunnelManager() {
        return instance.tunnelManager;
    }

    public static CompletableFuture<b> d() {
        return instance.backendFuture;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GoBackend backend = new GoBackend();
        backendFuture = CompletableFuture.completedFuture(backend);
        tunnelManager = new b0(backend);
    }
}
