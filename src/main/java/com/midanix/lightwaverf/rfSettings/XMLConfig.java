/*
 * Converts a home's rooms, devices, moods, events, timers, heating profiles and settings to and
 * from a plist-style XML document of key/value pairs. parseXML reads the document into static maps
 * and lists and pushes scalar settings straight into Home; getZones, getEvents, getTimers and
 * getHeatingProfiles then build model objects from that stored state, so they give results only
 * after a successful parse. In the other direction, homeDataToXMLString first calls buildData to
 * flatten Home into fixed-size static arrays (8 rooms of 10 slots each) and then serializes them.
 * Both directions share the same static fields, so each parse or build replaces the previous
 * contents.
 */
package com.midanix.lightwaverf.rfSettings;

import android.util.Log;
import android.util.Xml;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.Action;
import com.midanix.lightwaverf.model.Device;
import com.midanix.lightwaverf.model.DeviceInterface;
import com.midanix.lightwaverf.model.Event;
import com.midanix.lightwaverf.model.Home;
import com.midanix.lightwaverf.model.LTimer;
import com.midanix.lightwaverf.model.Mood;
import com.midanix.lightwaverf.model.Profile;
import com.midanix.lightwaverf.model.Zone;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XMLConfig {

    /**
     * Tag used for every Log call in this class.
     */
    private static final String TAG = "XMLConfig";

    /**
     * Positions inside the eight-entry settings array; buildData writes these slots and parseXML
     * maps the same positions back to Home setters.
     */
    public static final int EMAIL_SETTING = 0;

    public static final int PIN_SETTING = 1;

    public static final int COST_SETTING = 2;

    public static final int LATLONG_SETTING = 3;

    public static final int TIME_ZONE_SETTING = 4;

    public static final int MAC_SETTING = 5;

    public static final int WIFI_PIN_SETTING = 6;

    public static final int TEMP_EMAIL_SETTING = 7;

    /**
     * Slot status codes used in the deviceStatus array: "o" marks a room's all-off slot and "M" a
     * defined mood; lowercase "m" marks an undefined mood slot.
     */
    public static final String ALL_OFF = "o";

    public static final String MOOD = "M";

    public static final String HEATING = "H";

    public final static int MAX_DEVICES = 16;

    public static final int MAX_ROOMS = 15;

    /**
     * Equals NUM_ROOMS times NUM_ITEMS_PER_ROOM (8 × 10 = 80), the length of the flat device
     * arrays.
     */
    private final static int TOTAL_ITEMS = 80;

    /**
     * Each room's block holds 6 device slots, then 3 mood slots, then 1 all-off slot.
     */
    private final static int NUM_ITEMS_PER_ROOM = 10;

    private final static int NUM_DEVICES = 6;

    private final static int NUM_MOODS = 4;

    private final static int NUM_ROOMS = 8;

    /**
     * Flat per-slot arrays filled by buildData and read by the serializer helpers; index = room *
     * 10 + slot.
     */
    public static String[] deviceNames = null;

    public static String[] deviceStatuses = null;

    public static String[] rooms = null;

    public static String[] roomStatuses = null;

    public static String[] settings = null;

    /**
     * Parsed key name to list of text values for every top-level key that has no dedicated branch
     * in parseXML (for example deviceNames, deviceStatus, rooms, roomStatus, settings).
     */
    private static Map<String, List<String>> config = null;

    /**
     * Event name to action strings. parseXML uses a LinkedHashMap so getEvents sees events in
     * document order; buildData uses a HashMap, so sequencesToArray takes its order from
     * Home.getEventNames instead.
     */
    private static Map<String, List<String>> sequences = null;

    /**
     * One row of strings per timer, laid out as name and action, when, command, end rule and
     * active flag.
     */
    private static ArrayList<List<String>> timers = null;

    /**
     * Set only when a heatingProfiles key is parsed; otherwise it keeps the list from the previous
     * parse.
     */
    private static ArrayList<Profile> profiles = null;

    private static boolean foreignCharacterMessage;

    /**
     * Returns false and shows an error message when the reply is null or starts with "no";
     * otherwise the text is passed to parseXML.
     */
    public static boolean loadHomeData(final String xml) {
        if (xml == null || xml.startsWith("no")) {
            Home.userMessage(R.string.remote_error2);
            return false;
        }
        // Inserts a closing quote, a space and an opening quote between "EN" and "http" wherever
        // they touch, so the two are read as separate quoted values.
        return parseXML(xml.replace("ENhttp", "EN\" \"http"));
    }

    public static List<String> getSettings() {
        return config.get("settings");
    }

    /**
     * Builds LTimer objects from the stored timer rows, using column 2 as the command and column 4
     * as the active flag. Rows with four or fewer columns count as active, and only the exact text
     * "true" sets active when the column exists.
     */
    public static ArrayList<LTimer> getTimers() {
        ArrayList<LTimer> ltimers = new ArrayList<LTimer>();
        if (timers != null) {
            for (int i = 0; i < timers.size(); i++) {
                List<String> lst = timers.get(i);
                String cmd = lst.get(2);
                boolean active = true;
                if (lst.size() > 4) {
                    active = lst.get(4).equals("true");
                }
                LTimer ltimer = new LTimer(cmd, active);
                if (ltimer != null) {
                    ltimers.add(ltimer);
                } else {
                    Log.d(TAG, "getTimers: Null timer");
                }

            }
        }
        return ltimers;
    }

    /**
     * Creates one Zone for each room index whose roomStatus entry is "A" and that Home does not
     * already hold; the list index becomes the zone id. For example, roomStatus ["I","A"] gives a
     * single zone with id 1. Each new zone is filled from the flat device arrays.
     */
    public static ArrayList<Zone> getZones() {
        List<String> rooms = config.get("rooms");
        List<String> roomStatus = config.get("roomStatus");
        ArrayList<Zone> zones = new ArrayList<Zone>();
        if (rooms != null && roomStatus != null) {
            for (int i = 0; i < rooms.size(); i++) {
                // The size check lets a shorter roomStatus list simply skip the extra rooms.
                if (roomStatus.size() > i && roomStatus.get(i).equals("A")) {
                    if (Home.getZoneById(i) == null) {
                        Zone zone = new Zone(rooms.get(i), i);
                        loadDevicesForZone(zone);
                        zones.add(zone);
                    }
                }
            }
        }
        return zones;
    }

    public static ArrayList<Profile> getHeatingProfiles() {
        return profiles;
    }

    /**
     * Rebuilds a zone's devices from its 10-slot block of the parsed deviceNames and deviceStatus
     * lists. This is the inverse of the layout buildData writes.
     */
    private static void loadDevicesForZone(Zone zone) {
        List<String> deviceNames = config.get("deviceNames");
        List<String> deviceStatuses = config.get("deviceStatus");
        // For zone id 2 the block covers indexes 20 to 29.
        int deviceOffset = zone.getId() * NUM_ITEMS_PER_ROOM;
        String name = "";
        for (int i = deviceOffset; i < deviceOffset + NUM_ITEMS_PER_ROOM; i++) {
            String deviceStatus = deviceStatuses.get(i);
            // All-off, unused-device and undefined-mood slots produce no device.
            if (deviceStatus.equals(ALL_OFF)) {
                continue;
            } else if (deviceStatus.equals("I")) {
                continue;
            } else if (deviceStatus.equals("m")) {
                continue;
            }
            name = deviceNames.get(i);
            Device device;
            if (deviceStatus.equals(MOOD)) {
                // Mood ids are counted from the first mood slot. For example, slot 27 of zone 2
                // gives 27 - 20 - 6 = mood id 1.
                Mood mood = new Mood(i - deviceOffset - NUM_DEVICES, name, zone);
                // The listing position is the number of devices already added to the zone, so the
                // moods keep their slot order.
                mood.setListingPosition(zone.getDevices().size());
                device = new Device(mood);

            } else {
                // Plain devices take their slot number within the block (0 to 5) as their id, and
                // their type is translated from the status code.
                device = new Device(name, i - deviceOffset, RemoteSettings.translateXmlDeviceType(deviceStatus),
                                    0, 0, true);
            }
            device.setZone(zone);
            zone.addDevice(device);
        }
    }

    /**
     * Turns each stored sequence into an Event, keeping only actions whose init flag is set. The
     * arrive-home and leave-home names get ids 0 and 1, and every other event gets the next id
     * from 2 upward in map order. For example, sequences named Morning, the arrive-home name and
     * Night get ids 2, 0 and 3.
     */
    public static ArrayList<Event> getEvents() {
        ArrayList<Event> events = new ArrayList<Event>();
        int id = 2;
        for (String key : sequences.keySet()) {
            List<String> actionStrings = sequences.get(key);
            ArrayList<Action> actions = new ArrayList<>(actionStrings.size());
            for (String actionString : actionStrings) {
                Action action = new Action(actionString);
                if (action.init) {
                    actions.add(action);
                }
            }
            int eventId;
            if (key.equals(Home.getString(R.string.arrive_home))) {
                eventId = 0;
            } else if (key.equals(Home.getString(R.string.leave_home))) {
                eventId = 1;
            } else {
                eventId = id;
                id++;
            }
            Event event = new Event(key, actions);
            event.setId(eventId);
            events.add(event);
        }
        return events;
    }

    /**
     * Serializes the current Home as a plist: a root dict of key elements, each followed by its
     * value array or dict, in a fixed key order. Any serializer failure is printed and rethrown
     * unchecked.
     */
    public static String homeDataToXMLString() {
        // Must run first, because the array helpers below read the static arrays and maps it
        // fills.
        buildData();
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag("", "plist");
            serializer.attribute("", "version", "1.0");
            serializer.startTag("", "dict");


            addKeyText(serializer, "deviceNames");
            devicesToArray(serializer);


            addKeyText(serializer, "deviceStatus");
            devicesStatesToArray(serializer);


            addKeyText(serializer, "roomStatus");
            roomStatusToArray(serializer);

            addKeyText(serializer, "rooms");
            roomsToArray(serializer);

            addKeyText(serializer, "sequences");
            sequencesToArray(serializer);

            addKeyText(serializer, "settings");
            settingsToArray(serializer);

            addKeyText(serializer, "timers");
            timersToArray(serializer);


            // This helper and settingsToDictionary write their own key elements, unlike the calls
            // above.
            heatingProfilesToArray(serializer);


            settingsToDictionary(serializer);

            // short documents get extra padding entries
            if (writer.toString().length() < 500 * 10) {
                // The check compares the length of the text the writer holds at that point against
                // 5000 characters.
                addKeyText(serializer, "padding");
                paddingToArray(serializer);
            }
            serializer.endTag("", "dict");
            serializer.endTag("", "plist");
            serializer.endDocument();
            // Accented letters are turned into numeric character references after serialization,
            // on the finished text.
            return localise(writer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a heatingProfiles key and one dict per profile from Home.getProfileList, each with
     * six key/value pairs. A null list gives an empty array. parseXML matches these pairs by key
     * name, so their order is not required for reading back.
     */
    private static void heatingProfilesToArray(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        addKeyText(serializer, "heatingProfiles");
        serializer.startTag("", "array");
        ArrayList<Profile> profiles = Home.getProfileList();
        if (profiles != null) {
            for (Profile profile : profiles) {
                serializer.startTag("", "dict");
                addKeyText(serializer, "id");

                addTaggedText(serializer, "integer", profile.getId());


                addKeyText(serializer, "type");
                addTaggedText(serializer, "integer", profile.getType());

                addKeyText(serializer, "zoneId");
                addTaggedText(serializer, "integer", profile.getZoneId());


                addKeyText(serializer, "temp");
                addTaggedText(serializer, "integer", profile.getTemp());

                addKeyText(serializer, "start");
                addTaggedText(serializer, "string", profile.getStart());


                addKeyText(serializer, "end");
                addTaggedText(serializer, "string", profile.getEnd());

                serializer.endTag("", "dict");
            }
        }

        serializer.endTag("", "array");
    }

    /**
     * Writes a fixed array of 30 identical "padding" strings.
     */
    private static void paddingToArray(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (int i = 0; i < 30; i++) {
            addTaggedText(serializer, "string", "padding");
        }
        serializer.endTag("", "array");
    }

    /**
     * Writes the room statuses ("A" for an existing zone, "I" otherwise), one string per room
     * index.
     */
    private static void roomStatusToArray(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (int i = 0; i < roomStatuses.length; i++) {
            addTaggedText(serializer, "string", roomStatuses[i]);
        }
        serializer.endTag("", "array");
    }

    private static void roomsToArray(XmlSerializer serializer) throws IllegalArgumentException,
            IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (int i = 0; i < rooms.length; i++) {
            addTaggedText(serializer, "string", rooms[i]);
        }
        serializer.endTag("", "array");
    }

    /**
     * Each timer row becomes a nested array of strings. parseXML reads each nested array back into
     * one row.
     */
    private static void timersToArray(XmlSerializer serializer) throws IllegalArgumentException,
            IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (int i = 0; i < timers.size(); i++) {
            serializer.startTag("", "array");
            List<String> timer = timers.get(i);
            for (String str : timer) {
                addTaggedText(serializer, "string", str);
            }
            serializer.endTag("", "array");
        }
        serializer.endTag("", "array");
    }

    /**
     * Null entries are written as empty strings, so the array keeps all eight positions.
     */
    private static void settingsToArray(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (int settingIndex = 0; settingIndex < settings.length; settingIndex++) {
            String str = settings[settingIndex];
            if (str == null) {
                str = "";
            }
            addTaggedText(serializer, "string", str);
        }
        serializer.endTag("", "array");
    }

    /**
     * Writes the settingsv2 dict: scalar values, then one dict per zone in Home's display order.
     * Zone ids are written 1-based (id + 1), and parseXML subtracts 1 when reading them back.
     */
    private static void settingsToDictionary(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        addKeyText(serializer, "settingsv2");
        serializer.startTag("", "dict");
        addKeyText(serializer, "version");
        addTaggedText(serializer, "string", Home.getVersionString());
        addKeyText(serializer, "imp_kwh");
        addTaggedText(serializer, "integer", Home.getImpKwh());

        addKeyText(serializer, "name");
        addTaggedText(serializer, "string", Home.getName());

        addKeyText(serializer, "ssid");
        addTaggedText(serializer, "string", Home.getSSID());

        addKeyText(serializer, "zonesDisplayOrderById");

        serializer.startTag("", "array");
        for (Zone zone : Home.getZones()) {
            serializer.startTag("", "dict");

            addKeyText(serializer, "aId");
            addTaggedText(serializer, "integer", zone.getId()+1);

            addKeyText(serializer, "bName");
            addTaggedText(serializer, "string", zone.getName());


            // Zones with at most 6 devices and an id below 8 fit the fixed grid, so only their
            // display order is written. Other zones get full device dicts with id, name and type.
            if(zone.getDevices().size() <= NUM_DEVICES && zone.getId() < NUM_ROOMS) {
                addKeyText(serializer, "deviceDisplayOrderById");
                serializer.startTag("", "array");
                for (Device device : zone.getDevices()) {
                    // The order list alternates a type string and a 1-based id. For example,
                    // device id 0 followed by mood id 2 gives "device","1","mood","3".
                    if(device.isMood()) {
                        addTaggedText(serializer, "string", "mood");
                        addTaggedText(serializer, "integer", device.getMood().getId() + 1);

                    } else {
                        addTaggedText(serializer, "string", "device");
                        addTaggedText(serializer, "integer", device.getId() + 1);
                    }
                }
                serializer.endTag("", "array");
            } else {
                // Null entries in the zone's device list are skipped here.
                addKeyText(serializer, "devices");

                serializer.startTag("", "array");
                for (Device device : zone.getDevices()) {
                    if(device != null) {
                        serializer.startTag("", "dict");
                        addKeyText(serializer, "id");
                        if(device.isMood()){
                            addTaggedText(serializer, "integer", device.getMood().getId() + 1);
                        } else {
                            addTaggedText(serializer, "integer", device.getId() + 1);
                        }

                        addKeyText(serializer, "name");
                        addTaggedText(serializer, "string", device.getName());

                        addKeyText(serializer, "type");
                        addTaggedText(serializer, "string", RemoteSettings.toXmlType(device.getType()));
                        serializer.endTag("", "dict");
                    }
                }
                serializer.endTag("", "array");
            }
            serializer.endTag("", "dict");
        }
        serializer.endTag("", "array");

        serializer.endTag("", "dict");
    }

    /**
     * Each event becomes a nested array: its name first, then its action strings. parseXML treats
     * child 0 as the name and the rest as actions. The names come from Home.getEventNames and are
     * looked up in the map that buildData filled.
     */
    private static void sequencesToArray(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (String key : Home.getEventNames()) {
            Log.d(TAG, "sequencesToArray "+key);
            serializer.startTag("", "array");
            addTaggedText(serializer, "string", key);
            List<String> actions = sequences.get(key);
            for (String str : actions) {
                addTaggedText(serializer, "string", str);
            }
            serializer.endTag("", "array");
        }
        serializer.endTag("", "array");
    }

    /**
     * Slots that buildData left without a name (such as device slots taken by a mood-type device)
     * are written as empty strings.
     */
    private static void devicesToArray(XmlSerializer serializer) throws IllegalArgumentException,
            IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (int i = 0; i < deviceNames.length; i++) {
            String str = deviceNames[i];
            if (str == null) {
                str = "";
            }
            addTaggedText(serializer, "string", str);
        }
        serializer.endTag("", "array");
    }

    private static void devicesStatesToArray(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag("", "array");
        for (int i = 0; i < deviceStatuses.length; i++) {
            addTaggedText(serializer, "string", deviceStatuses[i]);
        }
        serializer.endTag("", "array");
    }

    /**
     * Writes a plist key element holding the given name.
     */
    private static void addKeyText(XmlSerializer serializer, String tagged) throws IOException {
        addTaggedText(serializer, "key", tagged);
    }

    /**
     * A null value is written as an empty element rather than being skipped, so key/value pairing
     * is kept.
     */
    private static void addTaggedText(XmlSerializer serializer, String tag, String tagged)
            throws IOException {
        String s = tagged;
        if (s == null) {
            s = "";
        }
        serializer.startTag("", tag);
        serializer.text(s);
        serializer.endTag("", tag);
    }

    /**
     * The int is formatted with %d before being written as element text.
     */
    private static void addTaggedText(XmlSerializer serializer, String tag, int tagged)
            throws IOException {
        serializer.startTag("", tag);
        serializer.text(String.format("%d", tagged));
        serializer.endTag("", tag);
    }


    private static String localise(String str) {
        return str
                .replaceAll("[\u00c5]", "&#197;")
                .replaceAll("[\u00e5]", "&#229;")
                .replaceAll("[\u00c1]", "&#193;")
                .replaceAll("[\u00c9]", "&#201;")
                .replaceAll("[\u00cd]", "&#205;")
                .replaceAll("[\u00d3]", "&#211;")
                .replaceAll("[\u00da]", "&#218;")
                .replaceAll("[\u00dd]", "&#221;")
                .replaceAll("[\u00e1]", "&#225;")
                .replaceAll("[\u00e9]", "&#233;")
                .replaceAll("[\u00ed]", "&#237;")
                .replaceAll("[\u00f3]", "&#243;")
                .replaceAll("[\u00fa]", "&#250;")
                .replaceAll("[\u00fd]", "&#253;")
                .replaceAll("[\u00c4]", "&#196;")
                .replaceAll("[\u00cb]", "&#203;")
                .replaceAll("[\u00cf]", "&#207;")
                .replaceAll("[\u00d6]", "&#214;")
                .replaceAll("[\u00dc]", "&#220;")
                .replaceAll("[\u0178]", "&#376;")
                .replaceAll("[\u00e4]", "&#228;")
                .replaceAll("[\u00eb]", "&#235;")
                .replaceAll("[\u00ef]", "&#239;")
                .replaceAll("[\u00f6]", "&#246;")
                .replaceAll("[\u00fc]", "&#252;")
                .replaceAll("[\u00ff]", "&#255;")
                .replaceAll("[\u00c0]", "&#192;")
                .replaceAll("[\u00c8]", "&#200;")
                .replaceAll("[\u00cc]", "&#204;")
                .replaceAll("[\u00d2]", "&#210;")
                .replaceAll("[\u00d9]", "&#217;")
                .replaceAll("[\u00e0]", "&#224;")
                .replaceAll("[\u00e8]", "&#232;")
                .replaceAll("[\u00ec]", "&#236;")
                .replaceAll("[\u00f2]", "&#242;")
                .replaceAll("[\u00f9]", "&#249;")
                .replaceAll("[\u00c2]", "&#194;")
                .replaceAll("[\u00ca]", "&#202;")
                .replaceAll("[\u00ce]", "&#206;")
                .replaceAll("[\u00d4]", "&#212;")
                .replaceAll("[\u00db]", "&#219;")
                .replaceAll("[\u00e2]", "&#226;")
                .replaceAll("[\u00ea]", "&#234;")
                .replaceAll("[\u00ee]", "&#238;")
                .replaceAll("[\u00f4]", "&#244;")
                .replaceAll("[\u00fb]", "&#251;")
                .replaceAll("[\u00c6]", "&#198;")
                .replaceAll("[\u00e6]", "&#230;")
                .replaceAll("[\u00d8]", "&#216;")
                .replaceAll("[\u00f8]", "&#248;");

    }

    /**
     * Flattens Home into the static arrays and maps used by serialization. Each of the 8 rooms
     * gets a block of 10 slots at offset room * 10 (room 2 uses 20 to 29: devices 20 to 25, moods
     * 26 to 28, all-off 29). Events become action-string lists and timers become five-column rows.
     * It also fills the eight-entry settings array.
     */
    public static void buildData() {
        XMLConfig.sequences = new HashMap<String, List<String>>();
        XMLConfig.timers = new ArrayList<>();
        rooms = new String[NUM_ROOMS];
        roomStatuses = new String[NUM_ROOMS];
        deviceStatuses = new String[TOTAL_ITEMS];
        deviceNames = new String[TOTAL_ITEMS];
        foreignCharacterMessage = false;
        // Every status starts as "I", so device slots that are left empty or hold a mood-type
        // device stay marked unused.
        Arrays.fill(deviceStatuses, "I");
        for (int i = 0; i < NUM_ROOMS; i++) {
            String roomStatus = "I";
            Zone zone = Home.getZoneById(i);
            int deviceOffset = i * NUM_ITEMS_PER_ROOM;
            if (zone != null) {
                rooms[i] = zone.getName();
                roomStatus = "A";
                List<String> moodNames = new ArrayList<String>(NUM_MOODS);
                for (int j = 0; j < NUM_DEVICES; j++) {
                    Device device = zone.getDeviceById(j);
                    // A missing device gets a default numbered name, such as the device string
                    // followed by "3" for j = 2, but keeps status "I".
                    if (device == null) {
                        deviceNames[deviceOffset + j] = Home.getString(R.string.device) + " " + (j + 1);
                    } else {
                        // Mood-type devices are not written into device slots; moods come from the
                        // zone's mood list below.
                        if (!DeviceInterface.MOOD.equals(device.getType())) {
                            deviceNames[deviceOffset + j] = device.getName();
                            deviceStatuses[deviceOffset + j] = RemoteSettings
                                .toXmlType(device.getType());
                        }
                    }
                }
                int moodOffset = deviceOffset + NUM_DEVICES;
                // Only three mood slots exist (positions 6 to 8), so moods with id 3 or higher are
                // not written.
                for (int j = 0; j < 3; j++) {
                    Mood mood = zone.getMoodById(j);
                    if (mood != null) {
                        deviceNames[moodOffset + j] = mood.getName();
                        deviceStatuses[moodOffset + j] = MOOD;
                    } else {
                        deviceNames[moodOffset + j] = Home.getString(R.string.mood) + " " + (j + 1);
                        deviceStatuses[moodOffset + j] = MOOD.toLowerCase();
                    }
                }
                // The last slot of the block (offset + 9) is always the all-off entry.
                deviceNames[deviceOffset + NUM_ITEMS_PER_ROOM - 1] = Home
                    .getString(R.string.all_off);
                deviceStatuses[deviceOffset + NUM_ITEMS_PER_ROOM - 1] = ALL_OFF;

            } else {
                // A room with no zone still fills its whole block with placeholders, so every
                // array keeps its full length of 80.
                rooms[i] = "Room " + (i + 1);
                for (int j = 0; j < NUM_ITEMS_PER_ROOM; j++) {
                    if (j < NUM_DEVICES) {
                        deviceNames[deviceOffset + j] = Home.getString(R.string.device) + " "
                                                        + (j + 1);
                        deviceStatuses[deviceOffset + j] = "I";
                    } else if (j < 9) {
                        // Mood slots j = 6, 7 and 8 are numbered j - 5, giving 1, 2 and 3.
                        deviceNames[deviceOffset + j] = Home.getString(R.string.mood) + " "
                                                        + (j - 5);
                        deviceStatuses[deviceOffset + j] = "m";
                    } else {
                        deviceNames[deviceOffset + j] = Home.getString(R.string.all_off);
                        deviceStatuses[deviceOffset + j] = ALL_OFF;
                    }
                }
            }

            roomStatuses[i] = roomStatus;
        }
        for (Event event : Home.getEvents()) {
            Log.d(TAG,"buildData adding event " + event.getName());
            ArrayList<String> actions = new ArrayList<String>();
            for (Action action : event.getActions()) {
                String str = action.getCommand();
                // Each command is given a leading "!" when it lacks one. Angle brackets are
                // replaced with entity text, and the delay is appended after a comma. For example,
                // command "abc" with delay 5 becomes "!abc,5".
                if (str.charAt(0) != '!') {
                    str = "!" + str;
                }

                str = str.replace("<", "&lt;");
                str = str.replace(">", "&gt;");
                str = str + "," + action.getDelay();
                actions.add(str);
            }
            XMLConfig.sequences.put(event.getName(), actions);
        }
        // Timer rows follow the column order that getTimers reads: column 2 is the command and
        // column 4 is "true" or "false".
        for (LTimer timer : Home.getTimers()) {
            ArrayList<String> t = new ArrayList<String>();
            t.add(timer.getName() + " " + timer.getActionString());
            t.add(timer.getWhen());
            t.add(timer.getCommand());
            // The end-rule column holds the one-shot string, else the end date and time, else the
            // forever string.
            if(timer.isOneShot()) {
                t.add(Home.getString(R.string.one_shot));
            } else if(timer.end_date != null && !timer.end_date.equals("")) {
                t.add(String.format("%s %s", timer.end_date, timer.time));
            } else {
                t.add(Home.getString(R.string.forever));
            }
            t.add(timer.active? "true": "false");
            XMLConfig.timers.add(t);
        }
        settings = new String[8];
        // The temporary-email slot holds the email and password joined with no separator.
        settings[TEMP_EMAIL_SETTING] = Home.getEmail() + Home.getPassword();
        settings[WIFI_PIN_SETTING] = Home.getPin();
        settings[MAC_SETTING] = Home.getMac();
        // Stored as "city, country|lat, lon".
        settings[LATLONG_SETTING] = Home.getCity() + ", " + Home.getCountry() + "|"
                                    + Home.getLat() + ", " + Home.getLon();
        settings[COST_SETTING] = String.valueOf(Home.getElecRate());
        settings[PIN_SETTING] = Home.getPassword();
        settings[EMAIL_SETTING] = Home.getEmail();
        settings[TIME_ZONE_SETTING] = Home.getTimeZone();
    }

    /**
     * Parses a plist document and refills config, sequences, timers and possibly profiles, while
     * applying scalar and zone settings to Home as it goes. Every key element is visited in
     * document order, including keys nested inside dicts, and each key's value is taken to be its
     * next sibling. It returns false only when building the parser or parsing itself fails.
     */
    public static boolean parseXML(final String xml) {
        XMLConfig.config = new HashMap<String, List<String>>();
        XMLConfig.sequences = new LinkedHashMap<String, List<String>>();
        XMLConfig.timers = new ArrayList<List<String>>();
        String s = xml;
        // Whitespace between tags is removed so that sibling and child indexes land on elements.
        // This is needed for getNextSibling and the j += 2 key/value stepping below.
        s = s.replaceAll("\\>[\\s]+\\<", "><");
        // Any characters before the first '<' are dropped so the parser sees the document start
        // immediately.
        while (s.length() > 0 && s.charAt(0) != '<') {
            s = s.substring(1);
        }
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setIgnoringElementContentWhitespace(true);
        try {
            // External entity loading is turned off where the parser supports it; parsers that do
            // not support the features are left unchanged.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder parser = null;
        try {
            parser = dbFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        }

        Document document = null;
        try {
            // The string is encoded with the platform default charset before parsing.
            document = parser.parse(new ByteArrayInputStream(s.getBytes()));
            if (document == null) {
                return false;
            }
        } catch (SAXException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
        // These three values are reset before reading, so a document without settingsv2 leaves
        // them blank, or at 500 for imp_kwh.
        Home.setName("",false);
        Home.setImpKwh(500,false);
        Home.setSSID("",false);
        Element root = document.getDocumentElement();
        // getElementsByTagName returns nested keys too, so the heatingProfiles and settingsv2
        // branches must stop those inner keys from being handled again as top-level keys.
        NodeList keys = root.getElementsByTagName("key");
        for (int keyIndex = 0; keyIndex < keys.getLength(); keyIndex++) {
            Node key = keys.item(keyIndex);
            String keyName = key.getTextContent();
            Node array = key.getNextSibling();
            if ("sequences".equals(keyName)) {
                NodeList nodeSequences = array.getChildNodes();
                for (int sequenceIndex = 0; sequenceIndex < nodeSequences.getLength();
                     sequenceIndex++) {
                    NodeList sequencePieces = nodeSequences.item(sequenceIndex).getChildNodes();
                    // A sequence array with no children is ignored; otherwise child 0 is the name
                    // and the remaining children are actions.
                    Node first = sequencePieces.item(0);
                    if (first != null) {
                        String sequenceName = first.getTextContent();
                        List<String> sequenceInfo = new ArrayList<String>();
                        for (int sequenceItemIndex = 1; sequenceItemIndex < sequencePieces
                            .getLength(); sequenceItemIndex++) {
                            Node sequenceItemNode = sequencePieces.item(sequenceItemIndex);
                            sequenceInfo.add(sequenceItemNode.getTextContent());
                        }
                        XMLConfig.sequences.put(sequenceName, sequenceInfo);
                    }
                }
            } else if (keyName.equals("timers")) {
                // Each timer's nested array becomes one row of its children's text, with no check
                // on the number of columns.
                NodeList nodes = array.getChildNodes();
                for ( int i = 0 ; i < nodes.getLength() ; i++ ) {
                    NodeList data = nodes.item(i).getChildNodes();
                    List<String> info = new ArrayList<String>();
                    for ( int j = 0 ; j < data.getLength() ; j++ ) {
                        Node item = data.item(j);
                        info.add(item.getTextContent());
                    }
                    XMLConfig.timers.add(info);
                }
            } else if (keyName.equals("heatingProfiles")) {
                NodeList nodeProfiles = array.getChildNodes();
                // A new list replaces any earlier profiles once this key appears.
                XMLConfig.profiles = new ArrayList<Profile>();
                for (int i = 0; i < nodeProfiles.getLength(); i++) {
                    NodeList profileDict = nodeProfiles.item(i).getChildNodes();
                    Profile profile = new Profile();
                    if (profile != null) {
                        // Children are read as key/value pairs, so child j + 1 is the value of key
                        // j. Numeric fields go through Integer.parseInt, and this code does not
                        // catch the NumberFormatException it throws.
                        for (int j = 0; j < profileDict.getLength(); j += 2) {
                            Node item = profileDict.item(j);
                            String value = profileDict.item(j + 1).getTextContent();

                            if (item.getNodeName().equals("key")) {
                                // Advances the outer key loop past each nested profile key. Those
                                // keys follow heatingProfiles in document order and would
                                // otherwise be stored in config as top-level keys.
                                keyIndex++;

                                String param = item.getTextContent();

                                if (param.equals("id")) {
                                    profile.setId(Integer.parseInt(value));
                                } else if (param.equals("type")) {
                                    profile.setType(Integer.parseInt(value));
                                } else if (param.equals("zoneId")) {
                                    profile.setZoneId(Integer.parseInt(value));
                                } else if (param.equals("temp")) {
                                    profile.setTemp(Integer.parseInt(value));
                                } else if (param.equals("start")) {
                                    profile.setStart(value);
                                } else if (param.equals("end")) {
                                    profile.setEnd(value);
                                }
                            }
                        }
                        XMLConfig.profiles.add(profile);
                    }
                }
            } else if (keyName.equals("settingsv2")) {
                // Zones are first built from the flat rooms and device arrays already stored in
                // config, so those keys must come before settingsv2 in the document.
                Home.setZones(getZones());
                NodeList dict = array.getChildNodes();
                // The dict's children alternate key and value; the value is the key's next
                // sibling.
                for (int i = 0; i < dict.getLength(); i += 2) {
                    Node item = dict.item(i);
                    if (item.getNodeName().equals("key")) {
                        String subKeyName = item.getTextContent();
                        String txt = item.getNextSibling().getTextContent();
                        if (subKeyName.equals("name")) {
                            Home.setName(txt,false);
                        } else if (subKeyName.equals("imp_kwh")) {
                            Home.setImpKwh(Integer.parseInt(txt),false);
                        } else if (subKeyName.equals("ssid")) {
                            Home.setSSID(txt,false);
                        } else if (subKeyName.equals("zonesDisplayOrderById")) {
                            // Collects zones in the order their dicts appear. This list then
                            // replaces Home's zones, so only zones that are found or created here
                            // are passed on.
                            ArrayList<Zone> orderedZones = new ArrayList<Zone>();

                            NodeList zoneDicts = item.getNextSibling().getChildNodes();
                            for (int zoneIndex = 0; zoneIndex < zoneDicts.getLength(); zoneIndex++) {
                                NodeList zoneDict = zoneDicts.item(zoneIndex).getChildNodes();
                                int zoneId = -1;
                                String zoneName = "";
                                NodeList deviceIds = null;
                                Zone zone = null;
                                // Each zone dict is walked as key/value pairs. The zone can be
                                // resolved by aId, id or bName, whichever appears first and
                                // matches.
                                for (int j = 0; j < zoneDict.getLength(); j += 2) {
                                    Node zoneItem = zoneDict.item(j);
                                    if (zoneItem.getNodeName().equals("key")) {
                                        String param = zoneItem.getTextContent();

                                        // aId is 1-based. An unknown id creates a new zone only if
                                        // a name was already read; in the order the serializer
                                        // writes, bName comes later, so creation usually happens
                                        // in the bName branch.
                                        if (param.equals("aId")) {
                                            String value = zoneDict.item(j+1).getTextContent();
                                            zoneId = Integer.parseInt(value);
                                            zone = Home.getZoneById(zoneId-1);
                                            if(zone == null) {
                                                if(zoneId != -1 && !zoneName.equals("")) {
                                                    zone = new Zone(zoneName, zoneId-1);
                                                    orderedZones.add(zone);
                                                }
                                            }  else {
                                                orderedZones.add(zone);
                                            }
                                        } else if (param.equals("id")){
                                            // Alternative 1-based id key. It also applies a device
                                            // order that was read earlier in the same dict.
                                            zoneId = Integer.parseInt(zoneDict.item(j+1).getTextContent());
                                            zone = Home.getZoneById(zoneId-1);
                                            if(zone != null) {
                                                orderedZones.add(zone);
                                                if(deviceIds != null) {
                                                   orderDevicesForZone(zone, deviceIds);
                                                }
                                            }
                                        } else if (param.equals("bName")) {
                                            // Used only if no zone has been resolved yet: the zone
                                            // is looked up by name, or created with the 0-based id
                                            // when both id and name are known.
                                            zoneName = zoneDict.item(j+1).getTextContent();
                                            if(zone == null)  {
                                                zone = Home.getZoneNamed(zoneName);
                                                if (zone == null) {
                                                    if (zoneId != -1 && !zoneName.equals("")) {
                                                        zone = new Zone(zoneName, zoneId - 1);
                                                        orderedZones.add(zone);
                                                    }
                                                }
                                            }
                                        } else if (param.equals("devices")) {
                                            // Full device dicts rebuild the zone's device list;
                                            // this is done only once a zone has been resolved.
                                            Node devicesNode = zoneItem.getNextSibling();
                                            if (zone != null) {
                                                parseDevicesXML(zone, devicesNode);
                                            }
                                        } else if(param.equals("deviceDisplayOrderById")) {
                                            // The order list is kept so that a later "id" key can
                                            // still apply it if no zone was resolved at this
                                            // point.
                                            deviceIds = zoneDict.item(j+1).getChildNodes();
                                            if(zone != null) {
                                                orderDevicesForZone(zone, deviceIds);
                                            }
                                        }
                                    }
                                }
                            }
                            Home.setZones(orderedZones);
                        }
                    }
                }
                // the keys nested inside settingsv2 are already handled; stop scanning
                break;
            } else {
                // Generic case: the text of every child of the value element is stored under the
                // key name. For example, a rooms array of eight strings becomes an eight-entry
                // list.
                NodeList elements = array.getChildNodes();
                List<String> values = new ArrayList<String>();
                int nItems = elements.getLength();
                for (int elementIndex = 0; elementIndex < nItems; elementIndex++) {
                    values.add(elements.item(elementIndex).getTextContent());
                }
                XMLConfig.config.put(keyName, values);

            }

        }

        // Applies the settings list by position: index 0 is email, 1 password and so on up to 6.
        // Later entries, including the temporary-email slot at 7, hit the default case and are
        // ignored.
        List<String> settings = XMLConfig.config.get("settings");
        int i = 0;
        for (String setting : settings) {
            switch (i) {
                case EMAIL_SETTING:
                    Home.setEmail(setting,false);
                    break;
                case PIN_SETTING:
                    Home.setPassword(setting,false);
                    break;
                case COST_SETTING:
                    Home.setElecRate(setting,false);
                    break;
                case LATLONG_SETTING:
                    Home.setLatLong(setting,false);
                    break;
                case TIME_ZONE_SETTING:
                    Home.setTimeZone(setting,false);
                    break;
                case MAC_SETTING:
                    Home.setHubSerial(setting,false);
                    break;
                case WIFI_PIN_SETTING:
                    Home.setPin(setting,false);
                    break;
                default:
                    break;
            }
            i++;
        }
        return true;
    }

    /**
     * Rebuilds a zone's device list from alternating type and 1-based id entries, looking up the
     * zone's existing devices. For example, "device","2","mood","1" selects device id 1 and then
     * the device for mood id 0. Lookups that return null are added as null entries.
     */
    private static void orderDevicesForZone(Zone zone, NodeList deviceIds) {
        ArrayList<Device> devices = new ArrayList<Device>();
        Device device = null;
        // Steps by two because each entry is a type string followed by its id.
        for (int k = 0; k < deviceIds.getLength(); k += 2) {
            String deviceType = deviceIds.item(k).getTextContent();
            int deviceId = Integer.parseInt(deviceIds.item(k + 1).getTextContent());
            if (deviceType.equals("device")) {
                device = zone.getDeviceById(deviceId - 1);
            } else if (deviceType.equals("mood")) {
                device = zone.getDeviceByMoodId(deviceId - 1);
            }
            devices.add(device);
        }
        zone.setDevices(devices);
    }

    /**
     * Replaces the zone's devices with new ones built from a list of dicts, each holding id, name
     * and type pairs. Ids are converted from 1-based to 0-based, and the type "M" creates a
     * Mood-backed device.
     */
    private static void parseDevicesXML(Zone zone, Node devicesNode) {
        ArrayList<Device> devices = new ArrayList<Device>();
        // These are declared outside the loop, so a dict that lacks a key keeps the value from the
        // previous dict.
        String name = "";
        String type = "";
        int id = 0;

        if (zone != null) {

            NodeList nodes = devicesNode.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                NodeList dict = nodes.item(i).getChildNodes();

                for (int j = 0; j < dict.getLength(); j += 2) {
                    Node item = dict.item(j);

                    if (item.getNodeName().equals("key")) {
                        String param = item.getTextContent();

                        if (param.equals("id")) {
                            String value = dict.item(j + 1).getTextContent();
                            id = Integer.parseInt(value);
                        } else if (param.equals("name")) {
                            name = dict.item(j + 1).getTextContent();
                        } else if (param.equals("type")) {
                            type = dict.item(j + 1).getTextContent();
                        }
                    }
                }
                Device device;

                if (type.equals(MOOD)) {
                    Mood mood = new Mood(id - 1, name, zone);
                    mood.setListingPosition(zone.getDevices().size());
                    device = new Device(mood);
                } else {
                    device = new Device(name, id - 1, RemoteSettings.translateXmlDeviceType(type), 0, 0, true);
                }
                device.setZone(zone);
                devices.add(device);
            }
            // The zone's list is replaced only after every dict has been read.
            zone.setDevices(devices);
        }
    }

}
