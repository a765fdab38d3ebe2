package com.bralaria.pos.link;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads request bodies up to a size limit and keeps each one for its exchange,
 * so the signature check and the handler see the same bytes although the
 * stream can be read only once.
 */
final class RequestBodies {

    /** Marks an exchange whose body was over the limit. */
    private static final byte[] TOO_LARGE = new byte[0];

    /**
     * Must stay below Integer.MAX_VALUE: readLimited asks for maxBytes + 1, which would overflow
     * to a negative length that readNBytes rejects.
     */
    private final int maxBytes;
    /** Keyed by exchange identity; entries live until {@link #release}. */
    private final Map<HttpExchange, byte[]> cache = new ConcurrentHashMap<>();

    RequestBodies(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * The exchange's body, read on the first call and the same bytes on every later
     * one. Null when the body is larger than the limit — whether declared so in
     * Content-Length or found so while reading.
     */
    byte[] read(HttpExchange exchange) throws IOException {
        byte[] body = cache.get(exchange);
        if (body == null) {
            body = readLimited(exchange);
            // The over-limit marker is cached too, so a later call returns null again without
            // touching the spent stream.
            cache.put(exchange, body);
        }
        return body == TOO_LARGE ? null : body;
    }

    /** Forgets the exchange's body. Called once the exchange is finished. */
    void release(HttpExchange exchange) {
        // Nothing else removes entries; an exchange that was read but never released keeps its
        // body in the map.
        cache.remove(exchange);
    }

    private byte[] readLimited(HttpExchange exchange) throws IOException {
        String declared = exchange.getRequestHeaders().getFirst("Content-Length");
        if (declared != null) {
            try {
                // A declared length over the limit refuses the body before any byte is read, e.g.
                // 2048 against a limit of 1024.
                if (Long.parseLong(declared.trim()) > maxBytes) {
                    return TOO_LARGE;
                }
            } catch (NumberFormatException ignored) {
                // A bad length is left to the reader below, which enforces the limit anyway.
            }
        }
        InputStream in = exchange.getRequestBody();
        // One byte more than allowed tells an over-long body from one exactly at the limit.
        byte[] bytes = in.readNBytes(maxBytes + 1);
        if (bytes.length > maxBytes) {
            return TOO_LARGE;
        }
        return bytes;
    }
}
