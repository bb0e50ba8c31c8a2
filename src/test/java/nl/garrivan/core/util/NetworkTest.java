/*
 * Checks that the addresses returned by Network.getInetAddresses include a loopback address.
 */
package nl.garrivan.core.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class NetworkTest {
    @Test
    void includesLoopbackAddress() {
        assertTrue(Network.getInetAddresses().stream().anyMatch(InetAddress::isLoopbackAddress));
    }
}
