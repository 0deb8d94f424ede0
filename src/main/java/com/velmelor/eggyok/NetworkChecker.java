package com.velmelor.eggyok;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is on a network.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /** True when a network interface other than loopback is up. */
    static boolean isOnline() {
        // Without an interface list to read, the device is reported as offline.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is up even with no network, so it alone must not count as online.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read, so none is up
        }
        return false;
    }
}
