// Stand-in for the WireGuard app's error message helper; not the real code.
package ge.wireguard.android.util;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public final class ErrorMessages {
    private ErrorMessages() {
    }

    /**
     * The throwable's message, or its class's simple name when it has none. Future wrappers are
     * looked through.
     */
    public static String get(Throwable throwable) {
        Throwable t = throwable;
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        String message = t.getMessage();
        if (message != null && !message.isEmpty()) {
            return message;
        }
        return t.getClass().getSimpleName();
    }
}
