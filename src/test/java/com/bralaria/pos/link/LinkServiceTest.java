/*
 * Exercises the link service's start-up rule against a real HTTP listener. Each call to
 * startIfEnabled is judged twice: by its boolean result, and by whether a ping to the configured
 * port connects at all. The config is a shared singleton, so the test writes port, bind address
 * and both switches before calling. switchOff runs after every test: it stops the service and puts
 * the switches back to disabled with auto-start on, so no other test class finds the link running.
 */
package com.bralaria.pos.link;

import com.bralaria.pos.config.AppConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start-up switch: the link comes up only when both enabled and set to auto-start. */
class LinkServiceTest {

    /**
     * The same singleton the service is configured through. Values written here persist across
     * test classes, which is why switchOff resets them.
     */
    private final AppConfig config = AppConfig.getInstance();

    @AfterEach
    void switchOff() {
        // Shuts down first, so a service left running by a failed assertion releases its port
        // before the switches change.
        LinkService.getInstance().shutdown();
        config.set(LinkConfig.KEY_ENABLED, "false");
        config.set(LinkConfig.KEY_AUTOSTART, "true");
    }

    @Test
    void startsOnlyWhenEnabledWithAutoStartAndStopsAtShutdown() throws Exception {
        int port;
        // Port 0 makes the OS choose a free port. The socket is closed at once so the link can
        // bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        config.set(LinkConfig.KEY_PORT, String.valueOf(port));
        config.set(LinkConfig.KEY_BIND, "localhost");
        HttpClient http = HttpClient.newHttpClient();
        HttpRequest ping = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/v1/ping")).build();

        config.set(LinkConfig.KEY_ENABLED, "false");
        assertFalse(LinkService.getInstance().startIfEnabled());

        config.set(LinkConfig.KEY_ENABLED, "true");
        config.set(LinkConfig.KEY_AUTOSTART, "false");
        assertFalse(LinkService.getInstance().startIfEnabled());
        // With auto-start off nothing is listening, so the ping fails at the TCP connect rather
        // than returning an HTTP error status.
        assertThrows(ConnectException.class, () -> http.send(ping, HttpResponse.BodyHandlers.ofString()));

        config.set(LinkConfig.KEY_AUTOSTART, "true");
        assertTrue(LinkService.getInstance().startIfEnabled());
        HttpResponse<String> answer = http.send(ping, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body().contains("\"app\":\"BillKaro\""), answer.body());

        LinkService.getInstance().shutdown();
        // The connect itself must fail, which shows the listener was closed rather than merely
        // refusing requests.
        assertThrows(ConnectException.class, () -> http.send(ping, HttpResponse.BodyHandlers.ofString()));

        // Start-up after a shutdown brings it back.
        assertTrue(LinkService.getInstance().startIfEnabled());
        assertEquals(200, http.send(ping, HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
