/*
 * Checks LightWaveUDPServices' listener on the loopback address. A datagram sent to
 * RECEIVE_UDP_PORT must reach the UdpDelegate, and a listener that failed to bind must end once a
 * new one starts. Each test stops its listener in finally so the port is free for the next test.
 */
package com.midanix.lightwaverf.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightWaveUDPServicesTest {

    /**
     * Both handlers put their text into this queue, so the tests read replies and errors in
     * arrival order.
     */
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private final UdpDelegate delegate = new UdpDelegate() {
        public void handleUdpServerMessage(String message) { messages.add(message); }
        // The "error: " prefix lets an error reply be told apart from a hub message in the queue.
        public void handleUdpServerError(String message) { messages.add("error: " + message); }
        public void recreateListener() { }
    };

    @Test
    public void hubReplyOnTheReceivePortReachesTheDelegate() throws Exception {
        LightWaveUDPServices services = LightWaveUDPServices.listener(delegate);
        try (DatagramSocket hub = new DatagramSocket()) {
            byte[] reply = "101,OK".getBytes(StandardCharsets.UTF_8);
            hub.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(),
                    LightWaveUDPServices.RECEIVE_UDP_PORT));
            // poll() gives null after 5 seconds without a message, which fails the comparison.
            assertEquals("101,OK", messages.poll(5, TimeUnit.SECONDS));
        } finally {
            services.setStop(true);
        }
    }

    @Test
    public void aListenerThatCouldNotBindStopsWhenTheNextOneStarts() throws Exception {
        LightWaveUDPServices deaf;
        // Binding the port first keeps the first listener from binding. Closing the socket at the
        // end of this block frees the port for the next listener.
        try (DatagramSocket other = new DatagramSocket(LightWaveUDPServices.RECEIVE_UDP_PORT)) {
            deaf = LightWaveUDPServices.listener(delegate);
        }
        LightWaveUDPServices next = LightWaveUDPServices.listener(delegate);
        try {
            // Waits up to 5 seconds for the unbound listener's thread to end after the next
            // listener has started.
            deaf.join(5000);
            assertFalse(deaf.isAlive());
        } finally {
            next.setStop(true);
        }
    }
}
