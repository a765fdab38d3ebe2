package com.bralaria.pos.link;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The local-network gate in front of every link request and discovery answer. */
class LinkAuthTest {

    @Test
    void onlyAddressesOfTheShopNetworkCountAsPrivate() {
        // Covers loopback, the 10/8, 172.16/12 and 192.168/16 ranges, link-local, IPv6 ULA, and
        // both forms of IPv6 loopback.
        for (String local : new String[] {"127.0.0.1", "10.1.2.3", "172.16.0.9", "172.31.255.1",
                "192.168.1.20", "169.254.3.4", "::1", "fe80::1", "fd12:3456::7", "0:0:0:0:0:0:0:1"}) {
            assertTrue(LinkAuth.isPrivateAddress(local), local);
        }
        // 172.15 and 172.32 lie just outside 172.16/12; 100.64/10 is not private; names, empty
        // input and null are refused without lookup.
        for (String outside : new String[] {"8.8.8.8", "172.32.0.1", "172.15.255.255", "192.169.0.1",
                "100.64.0.1", "2001:4860::8888", "localhost", "example.com", "", null}) {
            assertFalse(LinkAuth.isPrivateAddress(outside), String.valueOf(outside));
        }
    }
}
