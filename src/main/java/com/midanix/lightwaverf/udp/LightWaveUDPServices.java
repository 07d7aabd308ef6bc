/*
 * Owns the socket on port 9761 and a thread that receives datagrams from it, handing each one as
 * text to a UdpDelegate. Only one instance is kept, in udpListener. listener() stops and joins the
 * previous thread before binding a fresh socket and starting a new thread, since the port can be
 * bound only once. Stopping works by setting stop and then closing the socket, which makes a
 * blocked receive throw. run checks stop before reporting, so that exception is not treated as an
 * error.
 */
package com.midanix.lightwaverf.udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class LightWaveUDPServices extends Thread{

    private String TAG = "LightwaveUDPServices";

    public static final int SEND_UDP_PORT = 9760; // outgoing socket port number
    public static final int RECEIVE_UDP_PORT = 9761; // incoming socket port number
    /**
     * Datagrams longer than this are cut to this many bytes.
     */
    public static int BUFFER_SIZE = 1024;
    
    private DatagramSocket listener;
    private UdpDelegate delegate;
    /**
     * Volatile because setStop writes it from other threads while run reads it in its loop.
     */
    private volatile boolean stop = false;
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * The current instance; only listener() replaces it, under the class lock.
     */
    private static LightWaveUDPServices udpListener = null;

    private LightWaveUDPServices(UdpDelegate delegate, DatagramSocket listener) {
    	super("LightWaveUDPServices");
        this.delegate = delegate;
        this.listener = listener;
        setStop(false);
        // The thread starts as soon as the object is built, even when listener is null because
        // binding failed.
        start();
    }

    public synchronized void setStop(boolean stopping) {
	    stop = stopping;
        // stop is set before the close, so the exception the close causes in receive is seen as a
        // requested stop.
        if(listener != null && stopping) {
            try{
                listener.close();
                Log.d(TAG, "LightwaveUDPServices listener.close()");
            }catch(Exception e){
                Log.d(TAG, "Error closing server : setStop : " + e);
            }
        }
    }

    /**
     * Replaces any earlier instance. The old thread is stopped and its socket closed, and a new
     * thread starts for the new delegate. The port is free only once the old thread has left its
     * receive, so that thread is waited for before the new socket is bound.
     */
    public static synchronized LightWaveUDPServices listener(UdpDelegate delegate){
        DatagramSocket listener = null;

        if (udpListener != null) {
            udpListener.setStop(true);
            try { udpListener.join(); } catch (InterruptedException e) { }
        }
        try {
            // A failed bind is reported to the new delegate and leaves listener null; a new
            // instance is still created with it.
            listener = new DatagramSocket(RECEIVE_UDP_PORT);
        } catch (SocketException e) {
            e.printStackTrace();
            delegate.handleUdpServerError("initialising listener: " + e.getMessage());
        }

        if (udpListener == null) {
            udpListener = new LightWaveUDPServices(delegate, listener);
        } else {
            if(udpListener.listener != null){
                try {
                    udpListener.setStop(true);
                    if(udpListener.listener != null) udpListener.listener.close();
                } catch (Exception e) {
                    delegate.handleUdpServerError("closing running " + listener.toString() + " " + e.getMessage());
                }
            }
            // Clearing the field keeps any later setStop on the replaced instance from closing a
            // socket again.
            udpListener.listener = null;
            udpListener = new LightWaveUDPServices(delegate, listener);
        }

        return udpListener;
    }

    @Override
    public void run() {
        // One packet wraps the shared buffer and is reused for every receive.
        DatagramPacket pack = new DatagramPacket(buffer, buffer.length);

        Log.d(TAG, "LightwaveUDPServices run: pack created going into loop stop="+stop);

	    while(!stop) {
	        try {
	        	if(listener!=null){

                    // Blocks until a datagram arrives or the socket is closed.
                    listener.receive(pack);
                    if (udpListener != null) {
                        if (listener == udpListener.listener) {
                            if (delegate != null) {
                                // Text is decoded with the platform default charset, using only
                                // the received length of the buffer.
                                delegate.handleUdpServerMessage(new String(pack.getData(), 0, pack.getLength()));
                            }
                        } else {
                            if (delegate != null) {
                                delegate.handleUdpServerMessage(new String(pack.getData(), 0, pack.getLength()));
                            }
                        }
                    } else {
                        if (delegate != null) {
                            delegate.handleUdpServerMessage(new String(pack.getData(), 0, pack.getLength()));
                        }
                    }
	        	}
		    } catch (IOException e) {
                // Any other receive failure is reported once and ends the loop, so the thread
                // exits and no more messages arrive until listener() is called again.
                if (!stop) {
                    if (delegate != null)
                        delegate.handleUdpServerError("run " + listener.toString() + " " + e.getMessage() + " Error acception connection");
                    stop = true;
                }
		    }
	    }
        Log.d(TAG, "LightwaveUDPServices run:stopped");
    }
}
