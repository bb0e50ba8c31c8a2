package nl.garrivan.core.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import nl.garrivan.core.Log;

import org.slf4j.Logger;

/**
 * Network related common methods.
 */
public final class Network {

    private static final Logger LOG = Log.getLogger();

    private Network() {
        // Util class
    }

    /**
     * Get all (seen) {@link InetAddress}s of the current machine. This list will
     * typically include the {@link InetAddress} associated with {@link InetAddress#getLocalHost()}.
     * 
     * @see NetworkInterface
     * @return all ip addresses assigned to this host.
     */
    public static Set<InetAddress> getInetAddresses() {
        // A set, so an address reported by more than one interface is kept once.
        Set<InetAddress> result = new HashSet<InetAddress>();
        try {
            // This returns null when the host reports no interfaces, hence the null check.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces != null) {
                for (NetworkInterface netint : Collections.list(networkInterfaces)) {
                    for (InetAddress address : Collections.list(netint.getInetAddresses())) {
                        result.add(address);
                    }
                }
            }
        } catch (SocketException e) {
            // The failure is logged rather than thrown, and callers then get an empty set.
            LOG.warn("Could not enumerate network interfaces.", e);
        }
        return Collections.unmodifiableSet(result);
    }

}
