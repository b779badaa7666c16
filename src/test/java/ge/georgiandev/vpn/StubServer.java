/*
 * start() launches the server in its own process, running stubs/server/ApiServer.java with this
 * JVM's java binary. A daemon thread reads the server's combined output: the line "ready" releases
 * start(), and every other line goes into log, where callers can count requests. start() reuses a
 * live server running on the same data and restarts it for other data. stop() ends the process and
 * is also registered as a shutdown hook.
 */
package ge.georgiandev.vpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the API server stand-in of stubs/server as a separate process for the start and the tests,
 * and points this JVM's trust store and HTTP proxy at it.
 */
public final class StubServer {
    public static final int PORT = 18443;
    public static final String URL = "https://localhost:" + PORT + "/";
    /** Lines the server printed, one per request. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private static Process process;
    private static String dataDir;

    /** Starts the server on the data in dataDir (null: stubs/server), unless it already runs on it. */
    public static synchronized void start(String data) throws Exception {
        // Objects.equals makes two null data arguments match, so repeated start(null) calls reuse
        // the running server.
        if (process != null && process.isAlive() && Objects.equals(data, dataDir)) {
            return;
        }
        stop();
        // The arguments are the state directory, the port and, when given, the data directory.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ApiServer.java", "target/apistate", String.valueOf(PORT)));
        if (data != null) {
            command.add(data);
        }
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        dataDir = data;
        CountDownLatch ready = new CountDownLatch(1);
        // The process is held in a local, because a later restart can replace the static field
        // while this reader still runs.
        Process started = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.equals("ready")) {
                        ready.countDown();
                    } else {
                        log.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // If "ready" is not seen within 60 seconds, the exception carries everything the server
        // printed so far.
        if (!ready.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("API server stand-in did not start: " + log);
        }
        // The trust store is read from target/apistate, the state directory passed to the server,
        // so HTTPS to localhost succeeds in this JVM.
        System.setProperty("javax.net.ssl.trustStore", new File("target/apistate/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT + 1));
        // Each successful start adds one more hook; an extra stop() call does nothing once process
        // is null.
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                // stop() waits up to 10 seconds for the process to end and clears the field either
                // way, even if the wait is interrupted.
                process.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            process = null;
        }
    }
}
