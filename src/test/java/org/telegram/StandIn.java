/*
 * Starts the test server as a separate Java process, once per JVM, from a fresh temp copy of its
 * data files, and waits until its port accepts connections. stop kills it so a later start can
 * launch another. until polls a condition while advancing the main looper, which is how tests let
 * posted callbacks run.
 */
package org.telegram;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs stubs/server/StandIn.java for this test JVM on the build's port, with a data
 * folder of its own, and runs the main looper while the app works against it.
 */
public final class StandIn {
    /**
     * Read from the tgr.standin.port system property, 8443 if unset.
     */
    public static final int PORT = Integer.getInteger("tgr.standin.port", 8443);
    /**
     * The current run's data folder; tests read served files from here.
     */
    public static Path data;
    private static Process process;

    private StandIn() {
    }

    public static void start() throws Exception {
        start(null);
    }

    /**
     * Starts it once for this JVM; a masterKey in hex replaces the build's master signing key.
     */
    public static synchronized void start(String masterKey) throws Exception {
        if (process != null) {
            return;
        }
        // A server already listening here would answer in place of this run's server, so startup
        // fails instead.
        if (listening()) {
            throw new IllegalStateException("port " + PORT + " is in use: stop the running stand-in before the tests");
        }
        data = Files.createTempDirectory(Path.of("target"), "standin-data");
        // Each run copies the files, so writing a master key below never alters the files under
        // stubs.
        for (String name : new String[] {"master.key", "release.json", "release.apk", "sponsors.txt"}) {
            Files.copy(Path.of("stubs/server/data", name), data.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        if (masterKey != null) {
            Files.writeString(data.resolve("master.key"), masterKey);
        }
        // Launches the single source file with the running JVM's own java binary, sending output
        // and errors to standin.log in the data folder.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", "target/standin/json.jar", "stubs/server/StandIn.java", Integer.toString(PORT), data.toString())
            .redirectErrorStream(true)
            .redirectOutput(new File(data.toFile(), "standin.log"))
            .start();
        // Kills the child process at JVM exit even if no test calls stop.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms for up to 60 s. A process that exits early fails at once, naming the
        // log's path.
        long end = System.currentTimeMillis() + 60_000;
        while (!listening()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stand-in did not start: see " + data.resolve("standin.log"));
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() throws InterruptedException {
        // Must follow a start, since process is null otherwise.
        process.destroy();
        process.waitFor();
        // Clearing process lets the next start launch a fresh server.
        process = null;
    }

    private static boolean listening() {
        // A successful connect means something is listening; the socket is closed at once.
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper, moving its clock along with real time, until done holds.
     */
    public static void until(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
            // Each pass sleeps 20 ms of real time, then idles the main looper for 20 ms of its
            // clock so posted and delayed runnables run. A 30_000 ms timeout allows about 1500
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
