// Stand-in for the WireGuard app's tunnel manager; not the real code.
package ge.wireguard.android.model;

import android.os.Handler;
import android.os.Looper;

import com.wireguard.config.Config;

import ge.wireguard.android.backend.Backend;
import ge.wireguard.android.util.KeyedList;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Keeps the tunnels of this process. Work is posted to the main looper, so futures complete and
 * callbacks run there.
 */
public class TunnelManager {
    // Interface names: 1 to 15 of these characters.
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_=+.-]{1,15}");

    private final Backend backend;
    private final KeyedList<Tunnel> tunnels = new KeyedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TunnelManager(Backend backend) {
        this.backend = backend;
    }

    /**
     * Creates a tunnel in state DOWN. Fails on a bad or already used name.
     */
    public CompletableFuture<Tunnel> create(String name, Config config) {
        CompletableFuture<Tunnel> future = new CompletableFuture<>();
        mainHandler.post(() -> {
            if (name == null || !NAME_PATTERN.matcher(name).matches()) {
                future.completeExceptionally(new IllegalArgumentException("Invalid tunnel name: " + name));
                return;
            }
            for (Tunnel tunnel : tunnels) {
                if (tunnel.getName().equals(name)) {
                    future.completeExceptionally(new IllegalArgumentException("Tunnel " + name + " already exists"));
                    return;
                }
            }
            Tunnel tunnel = new Tunnel(name, config, backend);
            tunnels.add(tunnel);
            future.complete(tunnel);
        });
        return future;
    }

    /**
     * Hands a copy of the current tunnel list to the callback.
     */
    public void loadTunnels(Consumer<? super KeyedList<Tunnel>> callback) {
        mainHandler.post(() -> {
            KeyedList<Tunnel> copy = new KeyedList<>();
            copy.addAll(tunnels);
            callback.accept(copy);
        });
    }
}
