/*
 * Runs the UDP receive service in the background and watches whether the switch still answers.
 * doInBackground makes this object the delegate of the shared LightWaveUDPServices thread, which
 * calls handleUdpServerMessage and handleUdpServerError from its own thread. Both turn events into
 * strings passed through publishProgress. PollTimer, run by pollHandler every 30 seconds, sends a
 * poll when ready is set and counts it in pollCount. Each incoming message resets that count and
 * pushes the next poll back, so an unanswered poll is what marks the switch as lost.
 */
package com.midanix.lightwaverf.udp;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.midanix.lightwaverf.model.Home;

/**
 * Class that provides the Listener service that receives messages from the switch.
 * and also sends the @?v command periodically.
 */

public class AsyncUDPListener extends AsyncTask<Void, String, Void> implements UdpDelegate {

    private String TAG = "AsyncUDPListener";

    /**
     * Delay between polls, and also the quiet time after the last message before the next poll: 30
     * 000 ms.
     */
    private static final long POLL_WAIT = 1000 * 30;
    private static final long WAIT_2_MINS = 1000 * 120;
    private boolean paused = false;
    protected LightWaveUDPServices udpServices = null;
    private boolean switchAvailable = false;
    /**
     * Polls sent since the last message arrived; 0 means none is outstanding.
     */
    private int pollCount = 0;
    public boolean ready = false;
    private PollTimer pollTimer;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the listener, and
     * PollTimer runs there rather than in doInBackground.
     */
    private Handler pollHandler = new Handler();

    public AsyncUDPListener() {
        pollTimer = new PollTimer();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A listener stopped before it gets here must not take the port from the one started
        // after it, which may have got here first.
        synchronized (LightWaveUDPServices.class) {
            if (isCancelled()) {
                return null;
            }
            udpServices = LightWaveUDPServices.listener(this);
        }
        // The first timer run comes after 100 ms; kill is cleared next so that run keeps
        // rescheduling itself until the task is cancelled.
        pollHandler.postDelayed(pollTimer, 100);
        pollTimer.kill = false;
        while(!isCancelled()) {}
        // Stops PollTimer from posting itself again; a run already queued still executes once.
        pollTimer.kill=true;
        Log.d(TAG, "doInBackground ended");
	    return null;
    }

    private class PollTimer implements Runnable{

        public boolean kill;

        public PollTimer(){
            kill = false;
        }

        @Override
        public void run() {
            Log.d(TAG, "pollTimer ready:" + ready + " kill:" + kill + " switchAvailable:" + switchAvailable + " pollCount:" + pollCount + " paused:" + paused);
            // Example: a message sets pollCount to 0, and the next run polls, making it 1. If 30 s
            // pass with no message, this run sees 1, publishes lostSwitch and polls again, making
            // it 2, so lostSwitch is published once per silence.
            if(ready) {
                if (pollCount == 1) {
                    switchAvailable = false;
                    publishProgress("lostSwitch");
                    Home.updateStatusBar(true);
                } else {
                    Home.updateStatusBar(false);
                }
                poll();
            }
            if(!kill){
                // Removing first keeps at most one pending run, even when setPaused or a message
                // has already posted one.
                pollHandler.removeCallbacks(pollTimer);
                pollHandler.postDelayed(this, POLL_WAIT);
            }
        }
    }

    /**
     * paused belongs to this listener. Resuming posts the timer at once; pausing drops pending
     * runs, and a message that comes while paused posts none, but kill is left as it is.
     */
    public void setPaused(boolean pause){
        Log.d(TAG, "setPaused " + pause);
        paused = pause;
        if(!paused){
            if(pollTimer==null) pollTimer = new PollTimer();
            if(pollHandler == null) pollHandler = new Handler();
            pollTimer.kill = false;
            pollHandler.post(pollTimer);
        }else{
            pollHandler.removeCallbacks(pollTimer);
        }
    }

    @Override
    public void handleUdpServerMessage(String message) {
        Log.d(TAG, "handleUdpServerMessage " + message + " pollCount:" + pollCount + " switchAvailable:" + switchAvailable);
        // Every message restarts the 30-second wait, so polls go out only after the switch falls
        // quiet.
        pollHandler.removeCallbacks(pollTimer);
        if(!paused) pollHandler.postDelayed(pollTimer, POLL_WAIT);

        if(message.toLowerCase().indexOf("not yet registered") >= 0){
            this.publishProgress("notRegistered");
        }else {
            // With a poll outstanding (pollCount 1), the message is taken as its answer and not
            // forwarded; the first message after a silence publishes switchAvailable instead of
            // its own text.
            if (switchAvailable && pollCount == 0) {
                this.publishProgress(message);
            }
            if (!switchAvailable) {
                this.publishProgress("switchAvailable");
            }
            Home.updateStatusBar(false);
            switchAvailable = true;
            pollCount = 0;
        }
    }

    @Override
    public void handleUdpServerError(String message) {
        Log.d(TAG, "handleUdpServerError " + message);
        this.publishProgress(message);
    }

    @Override
    public void recreateListener() {
        this.publishProgress("recreateListener");
    }

    /**
     * Counts the poll before sending it; UdpSend.poll sends @?v under id 100.
     */
    public void poll(){
        pollCount++;
        UdpSend.poll();
    }
}
