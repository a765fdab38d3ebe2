package com.bralaria.pos.link;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The phone link as one piece for the rest of the Till: the HTTP server and
 * the discovery responder, started and stopped together.
 */
public final class LinkService {

    private static final Logger LOG = Logger.getLogger(LinkService.class.getName());

    private static LinkService instance;

    private LinkServer server;
    private final LinkDiscovery discovery = new LinkDiscovery();

    private LinkService() { }

    public static synchronized LinkService getInstance() {
        if (instance == null) instance = new LinkService();
        return instance;
    }

    /**
     * Starts the server, then discovery, when Link is enabled and set to start
     * with the Till ({@code link.enabled} and {@code link.auto_start}). Returns
     * whether the server is running. A failure is logged, never thrown: the Till
     * works on without its phone link.
     */
    public synchronized boolean startIfEnabled() {
        // Both flags must be on. Enabled without auto-start does not start the link here.
        if (!LinkConfig.isEnabled() || !LinkConfig.autoStart()) {
            LOG.fine("Phone link not started automatically");
            return false;
        }
        try {
            // The same server is reused across calls until shutdown() discards it.
            if (server == null) {
                server = new LinkServer();
            }
            // Discovery only advertises a server that actually listens.
            if (!server.start()) {
                return false;
            }
            discovery.start();
            return true;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Phone link could not start", e);
            return false;
        }
    }

    /** Stops discovery and the server, with its database thread. */
    public synchronized void shutdown() {
        // Discovery stops first, so it no longer advertises a server that is going down.
        discovery.stop();
        if (server != null) {
            server.shutdown();
            // A shut-down server cannot start again, so a later start makes a new one.
            server = null;
        }
    }

    /**
     * This machine's IPv4 addresses on the local network, from interfaces that
     * are up; loopback and virtual interfaces are left out. Empty if none.
     */
    public static List<String> localAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            // Null when the machine has no network interface at all.
            if (nics == null) return addresses;
            for (NetworkInterface nic : Collections.list(nics)) {
                if (!nic.isUp() || nic.isLoopback() || nic.isVirtual()) continue;
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    // IPv6 addresses are skipped. The private check also drops public IPv4
                    // addresses.
                    if (address instanceof Inet4Address
                            && LinkAuth.isPrivateAddress(address.getHostAddress())) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            LOG.fine("Could not list network interfaces: " + e.getMessage());
        }
        return addresses;
    }
}
