/*
 * Sends commands to the hub either as UDP datagrams from a socket on port 9760 or, when the hub is
 * not reachable locally, through RemoteSettings over HTTP. The choice depends on static flags.
 * switchAvailable and notRegistered are set from outside through switchAvailable(), lostSwitch()
 * and notRegistered(), useRemote through setRemote, and massUpdate through doNotSend and
 * allowSend. Each UDP command other than a poll or meter request gets a numeric id and is stored
 * in queue with its send time. response() matches a reply's leading id against that queue to
 * record or report which command it answers. A single UdpSend, made lazily by instance(), holds
 * the socket and the id counter.
 */
package com.midanix.lightwaverf.udp;

import android.util.Log;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.activity.EnergyActivity;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.Mood;
import com.midanix.lightwaverf.rfSettings.RemoteSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UdpSend {

    private static final String TAG = "UdpSend";
    private static EnergyActivity energyActivity;
    private static UdpSend udpSend = null;
    private static boolean switchAvailable = false;
    private static boolean notRegistered = false;
    private static int notRegisteredMessageCount = 0;
    public static final int POLL_ID = 100;
    public static final int METER_ID = 999;
    public static final int SEND_UDP_PORT = 9760; // outgoing socket port number
    public static int BUFFER_SIZE = 1024;

    private static boolean massUpdate = false;
    private static boolean useRemote = false;
    private static String lastResponse;
    private static String lastErrorName;
    private DatagramSocket sender;
    private byte[] buffer = null;
    /**
     * Pending commands by id, each stored as command§time; OK replies remove their entry, ERR
     * replies leave it.
     */
    private static Map<Integer, String> queue = new HashMap<>();
    private static ArrayList<String> errors = new ArrayList<>();
    private static Timer web_tmr;
    /**
     * Next id for a queued command, kept within 101 to 997 so it never collides with 100 (poll),
     * 998 (register) or 999 (meter).
     */
    private int messageCount = 101;
    private static final int ERROR_NONE = 0;
    private static final int ERROR_TIMERSAVE = 1;
    private static final int ERROR_SEQSAVE = 2;
    private static final int ERROR_SEQUENCEDOESNTEXIST = 3;
    private static final int ERROR_TIMENOTSET = 4;

    public UdpSend() {
        try {
            // If binding fails, for example because the port is in use, sender stays null and
            // every UDP send is dropped.
            sender = new DatagramSocket(SEND_UDP_PORT);
            if(web_tmr==null) web_tmr = new Timer();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private static UdpSend instance() {
        if(udpSend == null) udpSend = new UdpSend();
        return udpSend;
    }

    public static void setRemote(boolean mode){
        useRemote = mode;
    }

    public static boolean isUseRemote(){
        return useRemote;
    }

    public static boolean isSwitchAvailable(){
        return switchAvailable;
    }

    /**
     * True when commands should not go over UDP: remote mode chosen, switch not seen, or hub not
     * registered.
     */
    public static boolean getRemote() {
        return useRemote || !switchAvailable || notRegistered;
    }

    public static void send(String outMessage){

        // The not-registered warning shows on the first send and then every tenth: the count runs
        // 0 to 9 and wraps at 10, so sends 1, 11 and 21 show it.
        if(notRegistered) {
            if(notRegisteredMessageCount == 0) Home.userMessage(R.string.message11);
            notRegisteredMessageCount ++;
            if(notRegisteredMessageCount == 10) notRegisteredMessageCount = 0;
        }

        // Adds the ! prefix unless the command already starts with it; an empty string has no
        // first character and throws.
        if(outMessage.charAt(0) == '!') {
            send(outMessage, "");
        }else{
            send(outMessage, "!");
        }
    }

    public static void send(String outMessage, String prefix){

        // While doNotSend is in effect the command is dropped, not kept for later.
        if (!massUpdate) {
            String fullMessage = prefix + outMessage;
            boolean atHome = atHome();
            // Demo mode always uses UDP; otherwise UDP needs the switch seen, remote mode off,
            // registration done and the phone on the home network.
            if (Home.getDemoMode() || (switchAvailable && !useRemote && !notRegistered && atHome)) {
                instance().sendUdp(fullMessage);
                Log.d(TAG, "send: " + fullMessage);
            } else {
                // In some circumstances we may need to use the web link rather than UDP
                Log.d(TAG, "Send via HTTP:" + fullMessage);
                // Polls are never sent over HTTP.
                if (!fullMessage.equals("!@?v")) {
                    instance();
                    // Each task sends its own command, so a second send within 100 ms loses none.
                    web_tmr = new Timer();
                    // The task runs on the Timer's own thread after 100 ms, so RemoteSettings is
                    // called off the caller's thread.
                    web_tmr.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Calling RemoteSettings in separate thread");
                                    RemoteSettings.sendCommandString(fullMessage);
                                }
                            }, 100
                    );
                }
            }
        }
    }

    public static void sendWithID(String text, int id) {
        Log.d(TAG, "sendWithID " + text + " " + id);
        // Unlike send, this skips the massUpdate, registration and home-network checks, adds no
        // prefix and does not queue the command.
        if (switchAvailable && !useRemote) {
            instance().sendUdp(text, id);
            Log.d(TAG, "sendWithID: " + text);
        } else {
            Home.userMessage("ERROR: Wifi Link is not accessible");
        }
    }

    public static boolean atHome(){
        // At home when the SSID check is off, when no home SSID is set, or when the current
        // network matches it.
        return !Home.getUseWifi() || Home.getSSID().equals("") || Home.getSSID().equals(Home.getCurrentSSID());
    }

    public static void switchAvailable(){
        Log.d(TAG, "switchAvailable called");
        switchAvailable = true;
    }

    public static void lostSwitch() {
        Log.d(TAG, "lostSwitch called");
        switchAvailable = false;
    }

    public static boolean getNotRegistered(){
        return notRegistered;
    }

    public static void notRegistered(){
        Log.d(TAG, "notRegistered called");
        notRegistered = true;
    }

    public static void notRegistered(boolean mode){
        Log.d(TAG, "notRegistered called");
        notRegistered = mode;
    }

    // Read responses from the Lightwave.
    // Format of response is e.g.
    // 101,OK ... the response number is compared with the command number in the queue to work out which command this is responding to.
    public static boolean response(String text){

        // Every reply reaches Home before parsing, including ones without a comma.
        Home.gotResponse(text);

        String[] tokens = text.split(",");
        boolean handled = false;

        // Text with no comma is left unhandled and returns false.
        if(tokens.length>1){
            int id = -1;
            try {
                // A non-numeric id leaves -1, which matches no queue entry.
                id = Integer.parseInt(tokens[0]);
            } catch (NumberFormatException e) {
                Log.d(TAG,"Invalid Integer");
            }

            // A poll reply such as "100,?V=..." carries the firmware version after
            // "?V=".
            if(id == POLL_ID){
                int pos = text.indexOf("?V=");
                if(pos != -1){
                    String ver = text.substring(pos+3);
                    Home.setWFLVersion(ver);
                }
                handled = true;
            }else if(id == 998){
                Log.d(TAG, "register " + text);
                if(text.indexOf("?V=") != -1){
                    Home.userMessage(R.string.message18);
                }
                handled = true;
            }else if(tokens[1].startsWith("OK")){
                instance();
                // For example, 101,OK stores the command sent as 101, with its time, in
                // lastResponse and drops it from the queue.
                lastResponse = queue.get(id);
                instance().removeFromQueue(id);
                handled = true;
            }else if(tokens[1].startsWith("ERR")){
                instance();
                String errorText = queue.get(id);
                if(errorText != null){
                    Home.addError(errorText);
                }else{
                    Log.d(TAG + ".response", "This id not found" + text);
                }
            }else{
                Log.d(TAG + ".response", "Unhandled response " + text);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Splits lastResponse, stored as command§time, into kind, detail and time; slots that are not
     * set stay null.
     */
    public static String[] getLastResponseInfo(){
        String[] info = new String[3];
        String[] tokens = lastResponse.split("§");
        if(tokens.length>1){
            // type is the first three characters, such as !Fe; its first two decide between !R
            // commands and the quoted-name forms below.
            String type = tokens[0].substring(0, 3);
            info[2] = tokens[1];

            if(type.substring(0, 2).equals("!R")){
                // !R commands are split on | and only the first part is matched.
                String[] command = tokens[0].split("\\|");
                if(command.length>0){
                    if(command[0].indexOf("ReD1F*kP") != -1){ // energy
                        info[0] = "saved imp/kwh";
                        // Value after the 8-character marker, for example "!ReD1F*kP1000" gives
                        // "1000".
                        info[1] = command[0].substring(command[0].indexOf("ReD1F*kP") + 8);
                    }else{
                        // Other !R commands are looked up as a device hardware key.
                        Device device = Home.getDeviceByHwKey(command[0]);
                        if(device != null){
                            if(device.isMood()){
                                Mood mood = device.getMood();
                                if(mood.isAllOff()){
                                    info[0] = "alloff";
                                }else if(command[0].indexOf("m") != -1){
                                    info[0] = "mood";
                                    // The mood number is the last character of the command.
                                    info[1] = String.format("%s", command[0].charAt(command[0].length() - 1));
                                }
                            }else{
                                info[0] = "device";
                                info[1] = device.getName();
                            }
                        }
                   }
                }
            }else{
                // The detail is the text between the first pair of double quotes.
                tokens = lastResponse.split("\"");
                if(tokens.length>1) info[1] = tokens[1];
                if(type.equals("!Fe")){
                    info[0] = "create event";
                }else if(type.equals("!Fq")){
                    info[0] = "run event";
                }else if(type.equals("!Fi")){
                    info[0] = "timer";
                }
            }
        }
        return info;
    }


    public void removeFromQueue(int id){
        queue.remove(id);
    }

    private void sendUdp(String text){
        if(text.equals("@?v")) {
            sendUdp(text, POLL_ID);
        }else{
            String responseText;
            Calendar now = Calendar.getInstance();
            // Calendar.HOUR is the 12-hour field, so 14:05 is written 02:05.
            String timeStr = String.format("%02d:%02d %02d/%02d/%04d", now.get(Calendar.HOUR), now.get(Calendar.MINUTE), now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) );
            // register sends a version query under id 998 and queues it there, so response() can
            // recognise its reply by id.
            if(text.equals("register")){
                responseText = "@?v";
                queue.put(998, responseText + "§" + timeStr);
                sendUdp(responseText, 998);
                if(messageCount > 997) messageCount = 101;
            }else{
                queue.put(messageCount, text + "§" + timeStr);
                // Post-increment means the command uses the current id. Example: a command sent as
                // 997 makes the counter 998, which exceeds 997 and wraps to 101.
                sendUdp(text, messageCount++);
                if(messageCount > 997) messageCount = 101;
            }
        }
    }

    private void sendUdp(String text, int id) {
        // Wire format is "id,text\n", broadcast to port 9760 unless the wifilink.host and
        // wifilink.port settings name another hub. For example, a poll goes out as "100,@?v\n".
        buffer = (id + "," + text + "\n").getBytes();
        // Without a socket the datagram is dropped; a send failure is only printed, with no retry.
        if (sender != null) {
            try {
                DatagramPacket pack = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(System.getProperty("wifilink.host", "255.255.255.255")), Integer.getInteger("wifilink.port", SEND_UDP_PORT));
                sender.send(pack);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Suppresses all sends until allowSend() is called
    public static void doNotSend(){
        massUpdate = true;
    }

    /**
     * Later sends go out again; commands dropped in the meantime are not resent.
     */
    public static void allowSend(){
        massUpdate = false;
    }

    public static void register(){
        // Goes straight to sendUdp, skipping the massUpdate and remote checks in send.
        instance().sendUdp("register");
    }

    public static void poll(){
        Log.d(TAG, "poll");
        // Plain @?v takes the POLL_ID branch of sendUdp and is not queued.
        instance().sendUdp("@?v");
    }

    public static void getMeter(){
        if(!useRemote){
            // Meter requests use id 999 and are not queued.
            instance().sendUdp("@?W", METER_ID);
        }
    }
}
