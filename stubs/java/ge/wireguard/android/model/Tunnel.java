// Stand-in for the WireGuard app's tunnel model; not the real code.
package ge.wireguard.android.model;

import android.os.Handler;
import android.os.Looper;

import com.wireguard.config.Config;

import ge.wireguard.android.backend.Backend;

import java.util.concurrent.CompletableFuture;

/**
 * A named tunnel with its config. The backend knows whether it is up. Changes are posted to the
 * main looper, so the returned futures complete there.
 */
public class Tunnel {
    public enum State {
        DOWN, UP;

        public static State of(boolean running) {
            return running ? UP : DOWN;
        }
    }

    private final String name;
    private final Backend backend;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Config config;

    public Tunnel(String name, Config config, Backend backend) {
        this.name = name;
        this.config = config;
        this.backend = backend;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return backend.getState(this);
    }

    public CompletableFuture<State> setState(State state) {
        CompletableFuture<State> future = new CompletableFuture<>();
        mainHandler.post(() -> {
            try {
                future.complete(backend.setState(this, state, config));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * Replaces the config. A tunnel that is up gets the new config applied by the backend.
     */
    public CompletableFuture<Config> setConfig(Config newConfig) {
        CompletableFuture<Config> future = new CompletableFuture<>();
        mainHandler.post(() -> {
            try {
                if (backend.getState(this) == State.UP) {
                    backend.setState(this, State.UP, newConfig);
                }
                config = newConfig;
                future.complete(newConfig);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }
}
