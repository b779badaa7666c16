// Stand-in for the WireGuard app's Application class, which holds the backend and the tunnel
// manager; not the real code.
package ge.wireguard.android;

import ge.wireguard.android.backend.Backend;
import ge.wireguard.android.backend.GoBackend;
import ge.wireguard.android.model.TunnelManager;

import java.util.concurrent.CompletableFuture;

public class Application extends android.app.Application {
    private static Application instance;
    private CompletableFuture<Backend> backendFuture;
    private TunnelManager tunnelManager;

    public static Application get() {
        return instance;
    }

    public static TunnelManager getTunnelManager() {
        return instance.tunnelManager;
    }

    public static CompletableFuture<Backend> getBackendAsync() {
        return instance.backendFuture;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GoBackend backend = new GoBackend();
        // Completed at once with a Go backend here, while the WireGuard app picks its backend
        // asynchronously.
        backendFuture = CompletableFuture.completedFuture(backend);
        tunnelManager = new TunnelManager(backend);
    }
}
