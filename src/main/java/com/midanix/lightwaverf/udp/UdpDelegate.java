package com.midanix.lightwaverf.udp;

/**
 * Interface to handle incoming UDP responses from the switch or another UDP error.
 *
 * As the UDP server is not run on a UI thread these methods provide a thread-safe
 * way to handle the messages so that they can be used for UI updates.
 *
 */

public interface UdpDelegate {

    void handleUdpServerMessage(String message);
    void handleUdpServerError(String message);
    void recreateListener();
}
