package com.bralaria.pos.link;

import com.bralaria.pos.config.AppConfig;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Answers the phone app's automatic Till hunt.
 *
 * <p>The phone broadcasts {@code BILLKARO_DISCOVER_V1} to UDP 8734; this
 * answers with the Till's name and address so the phone can offer a one-tap
 * "Connect to this Till" instead of making the owner type an IP.
 *
 * <p>Two properties this is careful about:
 * <ul>
 *   <li><b>Fixed port.</b> The phone only knows where to shout — so this uses
 *       8734 always, even when Link itself was moved to another port.</li>
 *   <li><b>It hands out no secret.</b> The answer carries the shop name, port,
 *       address and machine user name, but no credential and no token.</li>
 * </ul>
 */
public final class LinkDiscovery {

    private static final Logger LOG = Logger.getLogger(LinkDiscovery.class.getName());

    /** Fixed on both ends — see class doc. */
    public static final int DISCOVERY_PORT = 8734;

    /** What a phone's probe looks like. Anything else on the port is ignored. */
    public static final String PROBE = "BILLKARO_DISCOVER_V1";

    /** Probes are tiny; a bigger packet than this is not ours. */
    private static final int MAX_PACKET = 512;

    private volatile DatagramSocket socket;
    private volatile DatagramChannel channel;
    private volatile Thread worker;

    /**
     * A failed start leaves socket null, so this reads false.
     */
    public boolean isRunning() { return socket != null && !socket.isClosed(); }

    public synchronized boolean start() {
        if (isRunning()) return true;
        try {
            // IPv4 only, matching the dotted-prefix subnet match in bestAddressFor.
            channel = DatagramChannel.open(StandardProtocolFamily.INET);
            // Broadcast is enabled so probes sent to the broadcast address reach this socket.
            channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
            // Reuse-address lets a restart rebind the fixed port while the old socket is still
            // closing.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            // Bind the wildcard so the probe is heard on whichever Wi-Fi
            // interface currently leads to the phone.
            channel.bind(new InetSocketAddress(DISCOVERY_PORT));
            // The socket view of the channel is what listen reads and what stop closes.
            socket = channel.socket();

            Thread t = new Thread(this::listen, "link-discovery");
            // Daemon thread so a blocked receive never keeps the JVM alive on exit.
            t.setDaemon(true);
            t.start();
            worker = t;
            LOG.info("Till discovery listening on UDP " + DISCOVERY_PORT);
            return true;
        } catch (IOException e) {
            LOG.warning("Till discovery could not start: " + e.getMessage());
            // The opened channel is not closed on this path and stays referenced in the field.
            socket = null;
            return false;
        }
    }

    public synchronized void stop() {
        DatagramSocket s = socket;
        DatagramChannel c = channel;
        // Fields are nulled before closing so the blocked receive that throws sees socket null and
        // the thread exits.
        socket = null;
        channel = null;
        if (s != null) s.close();
        if (c != null) {
            try { c.close(); } catch (IOException ignored) { }
        }
        worker = null;
    }

    private void listen() {
        // One buffer reused per packet; a datagram larger than 512 bytes is truncated and then
        // fails the probe match.
        byte[] buffer = new byte[MAX_PACKET];
        while (true) {
            DatagramSocket s = socket;
            if (s == null || s.isClosed()) return;
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);

                String message = new String(packet.getData(), packet.getOffset(),
                        packet.getLength(), StandardCharsets.UTF_8).trim();
                // Exact match after trimming; surrounding whitespace or newlines are tolerated.
                if (!PROBE.equals(message)) continue;

                // Only a phone on our own LAN gets an answer. A probe arriving
                // from a public address has wandered in from outside the shop.
                String from = packet.getAddress().getHostAddress();
                if (!LinkAuth.isPrivateAddress(from)) continue;

                LOG.info("Discovery probe from " + from + ":" + packet.getPort() + " — replying");

                byte[] reply = describeSelf(packet.getAddress())
                        .getBytes(StandardCharsets.UTF_8);
                // Reply to the port the probe was sent from.
                s.send(new DatagramPacket(reply, reply.length,
                        packet.getAddress(), packet.getPort()));
            } catch (IOException e) {
                // An exception after stop() means shutdown, so the loop ends; otherwise one bad
                // packet is skipped and listening continues.
                if (socket != null && !socket.isClosed()) {
                    LOG.fine("Discovery packet ignored: " + e.getMessage());
                } else {
                    return;
                }
            }
        }
    }

    private String describeSelf(InetAddress asker) {
        JsonObject body = new JsonObject();
        body.addProperty("app", "BillKaro");
        body.addProperty("shop", AppConfig.getInstance().getShopName());
        body.addProperty("port", LinkConfig.port());
        // Tell the phone which of our addresses sits on the subnet it asked from.
        body.addProperty("address", bestAddressFor(asker));
        // Empty string when the user.name property is absent.
        body.addProperty("machine", System.getProperty("user.name", ""));
        return body.toString();
    }

    /** The Till address on the same subnet as the caller, falling back to any. */
    private static String bestAddressFor(InetAddress asker) {
        String askerIp = asker.getHostAddress();
        int lastDot = askerIp.lastIndexOf('.');
        String askerPrefix = lastDot > 0 ? askerIp.substring(0, lastDot) : "";

        String fallback = null;
        for (String candidate : LinkService.localAddresses()) {
            if (!askerPrefix.isEmpty() && candidate.startsWith(askerPrefix + ".")) {
                return candidate;
            }
            if (fallback == null) fallback = candidate;
        }
        // Empty string, never null, when the machine reports no local addresses.
        return fallback == null ? "" : fallback;
    }
}
