package com.melsazo.cs.geo2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Starts stubs/ConferenceServer.java in its own process, and waits for the app's tasks. */
final class StubServer {

    private static Process process;

    /** Starts the server on a copy of the given data file, which the caller may change. */
    static Path start(String dataFile, String copyName) throws Exception {
        Path data = Paths.get("target", copyName).toAbsolutePath();
        Files.copy(Paths.get(dataFile), data, StandardCopyOption.REPLACE_EXISTING);
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/stubs/json.jar", "stubs/ConferenceServer.java", data.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return data;
            } catch (Exception notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the server did not start: see target/stub-server.log");
                }
                Thread.sleep(100);
            }
        }
    }

    static void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** Runs the main looper, while the app's background threads go on, until done says so. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
