/*
 * JUnit rule that gives each test its own copy of stubs/data and a StandInServer serving it on
 * PORT, started before the test and stopped after it. Tests change what is served with file, put
 * and remove, and read request bodies with posted. All of these take paths relative to the data
 * root, which match the URL paths.
 */
package com.belronor.android.weather.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

/**
 * Runs the stand-in server on the port the shipped config names, over a fresh copy of the sample
 * data of stubs/data, so a test can replace or add files and read what was posted.
 */
public class StandInRule extends ExternalResource {
    public static final int PORT = 8765;

    private File data;
    private StandInServer server;

    @Override
    protected void before() throws Throwable {
        // A new temporary directory for each test, so one test's writes never reach another test
        // or the files under stubs/data.
        data = Files.createTempDirectory("standin").toFile();
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each parent exists before a
            // file is copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so the copy works even when the
                // temporary directory is on another file system.
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        server = new StandInServer(PORT, data);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The data file served at the URL path (it may not exist yet). */
    public File file(String path) {
        return new File(data, path);
    }

    /** Writes the data file served at the URL path. */
    public void put(String path, String content) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Removes the data file at the URL path, so the server answers 404. */
    public void remove(String path) {
        // delete returns false for a missing file and that result is ignored, so removing a path
        // twice has no further effect.
        file(path).delete();
    }

    /** The n-th (from 1) body POSTed to the URL path, or null. */
    public String posted(String path, int n) throws IOException {
        // Reads data/posted<path>/<n>.bin: posted("/auth", 1) reads posted/auth/1.bin, so path is
        // expected to start with a slash.
        File f = new File(data, "posted" + path + "/" + n + ".bin");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Stops the server, so requests fail as when offline. */
    public void stopServer() {
        // The rule's after calls stop once more when the test ends.
        server.stop();
    }
}
