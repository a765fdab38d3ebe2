/*
 * Acts as a phone probing over UDP for the discovery listener, which is started before and stopped
 * after each test on the fixed discovery port. The probe text plus a newline must draw a JSON
 * answer naming the app, the link port, the shop and an address, with no token. Any other packet
 * must get no reply at all.
 */
package com.bralaria.pos.link;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Plays the phone's discovery probe on 127.0.0.1. */
class LinkDiscoveryTest {

    private final LinkDiscovery discovery = new LinkDiscovery();

    @BeforeEach
    void start() {
        assertTrue(discovery.start(), "UDP " + LinkDiscovery.DISCOVERY_PORT + " could not be bound");
    }

    @AfterEach
    void stop() {
        discovery.stop();
    }

    @Test
    void probeGetsTheTillsAnswerAndOtherPacketsGetNone() throws Exception {
        // The phone socket takes any free loopback port, so the reply comes back to it.
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            phone.setSoTimeout(3_000);

            JsonObject answer = JsonParser.parseString(ask(phone, LinkDiscovery.PROBE + "\n")).getAsJsonObject();
            assertEquals("BillKaro", answer.get("app").getAsString());
            assertEquals(LinkConfig.port(), answer.get("port").getAsInt());
            assertTrue(answer.has("shop") && answer.has("address"), answer.toString());
            // No credential travels in the answer.
            assertFalse(answer.toString().toLowerCase().contains("token"), answer.toString());

            // A shorter timeout, because silence is the expected outcome here and a
            // SocketTimeoutException from receive is how it shows.
            phone.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, () -> ask(phone, "HELLO"));
        }
    }

    private static String ask(DatagramSocket phone, String message) throws Exception {
        byte[] probe = message.getBytes(StandardCharsets.UTF_8);
        phone.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(),
                LinkDiscovery.DISCOVERY_PORT));
        // A reply longer than 1024 bytes would be cut off. Only getLength bytes are decoded.
        byte[] buffer = new byte[1024];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        phone.receive(reply);
        return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
    }
}
