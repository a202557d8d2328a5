package com.calvavo;

import com.calvavo.stubs.WeatherStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Starts the stand-in services once per test JVM, on a free port with the tests' own scenario,
 * and points the engine at them. The state lives in system properties, which every Robolectric
 * sandbox shares.
 */
final class Stubs {
    private static final String SCENARIO = "calvavo.test.scenario";

    static synchronized void start() throws Exception {
        if (System.getProperty("calvavo.apiBase") != null) return;
        Path scenario = Files.createTempFile("scenario", ".properties");
        try (InputStream in = Stubs.class.getResourceAsStream("/scenario.properties")) {
            Files.copy(in, scenario, StandardCopyOption.REPLACE_EXISTING);
        }
        HttpServer server = WeatherStubServer.start(scenario, 0);
        System.setProperty(SCENARIO, scenario.toString());
        System.setProperty("calvavo.apiBase", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Runs a job with these hosts answering 503, then brings them back. */
    static <T> T withHostsDown(String hosts, java.util.concurrent.Callable<T> job) throws Exception {
        Path scenario = Paths.get(System.getProperty(SCENARIO));
        String day = new String(Files.readAllBytes(scenario), StandardCharsets.UTF_8);
        Files.write(scenario, (day + "\ndown=" + hosts + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            return job.call();
        } finally {
            Files.write(scenario, day.getBytes(StandardCharsets.UTF_8));
        }
    }
}
