/*
 * Models one command to a home-automation device. It can be built from a Device, from a raw key,
 * or from a saved command string. The string constructor splits off an optional ",delay", parses
 * room, device and setting out of keys such as "R1D2FdP16" with getValues, and classifies the
 * command with getTypeFromCommandString. getCommand, getUDP, getShortString, toString and toJSON
 * turn the shared fields (hwKey, setting, setting1, delay) back into text. The Device is looked up
 * from Home by hwKey on first need and cached; the DeviceInterface queries delegate to it, with
 * fallbacks when no device matches.
 */
package com.midanix.lightwaverf.model;

import android.util.Log;

import com.midanix.lightwaverf.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Action implements DeviceInterface {

    private final String TAG = "Action";

    /**
     * Resolved device, or null until a lookup by hwKey succeeds; a failed lookup is retried on
     * each later call that needs it.
     */
    private Device device;
    private String hwKey;
    /**
     * Starts at -1, which is what a command string that fails to parse leaves behind.
     */
    private int setting = -1;
    /**
     * Colour value for colour-LED commands; when non-zero, getCommand emits the two-part "F*cP"
     * form and isColourLEDs falls back to it.
     */
    private int setting1 = 0;
    /**
     * Only stored, read back and written to JSON for colour-LED actions.
     */
    private int setting2 = 0;
    /**
     * "HH:MM:SS", optionally prefixed with 'r'; "00:00:00" means no delay and is left out of
     * toString and toJSON.
     */
    private String delay;
    private String type;
    /**
     * True only when the string constructor got values from getValues; false otherwise, including
     * for every other constructor.
     */
    public boolean init;

    private final int ACTION_DEVICE = 1;
    private final int ACTION_MOOD = 2;
    private final int ACTION_ALLOFF = 3;
    private final int ACTION_ERROR = 4;

    /**
     * Logging getCommand() here also strips any leading '!' from hwKey as a side effect.
     */
    public Action(Device device, int setting) {
        Log.d(TAG, "From Device " + device.getHwKey() + " setting:" + setting);
        this.device = device;
        this.hwKey = device.getHwKey();
        this.setting = setting;
        this.delay = "00:00:00";
        Log.d(TAG,getCommand());
    }

    public Action(Device device, int setting, String delay) {
        Log.d(TAG, "From Device " + device.getHwKey() + " setting:" + setting + " delay:" + delay);
        this.device = device;
        this.hwKey = device.getHwKey();
        this.setting = setting;
        this.delay = delay;
    }

    /**
     * Reads "command[,delay]" and, for colour LEDs, "command,delay,!key+level[,delay]". For
     * "R1D2FdP16,00:00:05", getValues returns {1,2,16}, giving hwKey "R1D2", setting 16 and delay
     * "00:00:05". A string that getValues rejects leaves hwKey null and setting -1.
     */
    public Action(String commandAndDelay) {
        Log.d(TAG,"From String " + commandAndDelay);

        boolean isHeating = commandAndDelay.indexOf("h") != -1;
        if (isHeating) {
            Log.d(TAG,commandAndDelay + " isHeating");
        }
        String[] split = commandAndDelay.split(",");
        String command;
        int[] values;
        if (split.length > 1) {
            this.delay = split[1].trim();
            command = split[0];
        } else {
            this.delay = "00:00:00";
            command = commandAndDelay;
        }

        // A non-numeric room between "R" and "D" or "F" throws NumberFormatException out of
        // getValues and so out of this constructor.
        if ((values = getValues(command)) == null) {
            this.init = false;
        } else {
            if (values[0] != -1) {
                // An unparseable device number (e.g. "h" in "R1DhF...") comes back as -1, so the
                // key is rebuilt as "R<room>DhF".
                if (values[1] == -1) {
                    this.hwKey = "R" + values[0]  + "DhF";
                } else {
                    this.hwKey = "R" + values[0] + "D" + values[1];
                }
                this.setting = values[2];
            } else {
                this.hwKey = command;
                this.setting = 0;
            }

            this.init = true;
        }
        // Computed even when parsing failed, so type is set for every string-built action.
        this.type = getTypeFromCommandString(command);

        // Colour form: split[0] holds the colour (e.g. "R1D2F*cP5" gives 5), split[2] holds the
        // level key ("!R1D2FdP16"), and a fourth field is the delay, as toString writes it.
        if(type.equals("colour-leds") && split.length > 2) {
            if(split.length == 4) {
                this.delay = split[3].trim();
            }
            // The parsed setting is the colour, so it moves to setting1 before setting is replaced
            // by the level.
            setting1 = setting;

            // Without a "P" in the level part (e.g. "!R1D2F1"), setting keeps the colour value.
            int pos = split[2].toUpperCase().indexOf("P");
            if(pos != -1) {
                setting = Integer.parseInt(split[2].substring(pos+1));
            }
        }
    }

    /**
     * Strips every leading '!'; an empty key, or one made only of '!', throws
     * StringIndexOutOfBoundsException. The device and type are left null, so getDeviceType returns
     * null for this action.
     */
    public Action(String hwKey, int setting) {
        Log.d(TAG, hwKey + " setting:" + setting);
        while(hwKey.substring(0,1).equals("!")) {
            hwKey = hwKey.substring(1);
        }
        this.hwKey = hwKey;
        this.setting = setting;
        this.delay = "00:00:00";
    }

    public Action(String hwKey, int setting, String delay) {
        Log.d(TAG, hwKey + " setting:" + setting + " delay:" + delay);
        while(hwKey.substring(0,1).equals("!")) {
            hwKey = hwKey.substring(1);
        }
        this.hwKey = hwKey;
        this.setting = setting;
        this.delay = delay;
    }

    /**
     * Case-sensitive, and the order of tests matters: 'a' beats 'm', which beats '*', then
     * 'd'/'o', 'h', and the open/close symbols. "R1D2FdP16" is "light-dimmer", "R1D2F*cP5" is
     * "colour-leds" and "R1D2F1" falls through to "socket", since its "D" is upper-case.
     */
    public String getTypeFromCommandString(String hwKey) {
        if (hwKey.indexOf("a") != -1) {
            return "alloff";
        } else if (hwKey.indexOf("m") != -1) {
            return "mood";
        } else {
            if (hwKey.indexOf("*") != -1) {
                return "colour-leds";
            } else if (hwKey.indexOf("d") != -1 || hwKey.indexOf("o") != -1) {
                return "light-dimmer";
            } else if (hwKey.indexOf("h") != -1) {
                return"radiator";
            } else if (hwKey.indexOf("(") != -1 || hwKey.indexOf(")") != -1 || hwKey.indexOf("^") != -1) {
                return "open-close";
            } else {
                return "socket";
            }
        }
    }

    /**
     * Lower-cases first, so the "D" of "R1D2" counts as 'd' and yields ACTION_DEVICE; only
     * ACTION_ERROR makes getValues reject the key.
     */
    public int getTypeIDFromCommandString(String hwKey) {
        hwKey = hwKey.toLowerCase();
        if (hwKey.indexOf("a") != -1) {
            return ACTION_ALLOFF;
        } else if (hwKey.indexOf("m") != -1) {
            return ACTION_MOOD;
        } else if (hwKey.indexOf("d") != -1 || hwKey.indexOf("c") != -1) {
            return ACTION_DEVICE;
        }
        return ACTION_ERROR;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    /**
     * Returns {room, device, setting}. It returns null for error-typed keys, keys not starting
     * with "R" after one optional '!', keys with neither "D" nor "F", and keys with "D" but no
     * "F". Mood keys ("F" without "D") keep all three values at -1.
     */
    private int[] getValues(String hwKey) {

        int[] values = {-1, -1, -1}; //room, device, setting - error conditions
        if (getTypeIDFromCommandString(hwKey) == ACTION_ERROR) {
            values = null;
        } else {
            if (hwKey.charAt(0) == '!') {
                hwKey = hwKey.substring(1);
            }
            if (hwKey.charAt(0) != 'R') {
                values = null;
            } else {
                hwKey = hwKey.substring(1);
                hwKey.toLowerCase();
                int dpos = hwKey.indexOf("D");
                int fpos = hwKey.indexOf("F");

                if (dpos == -1 && fpos == -1) {
                    values = null;
                } else if (dpos != -1) {
                    int room = Integer.valueOf(hwKey.substring(0, dpos));
                    if (fpos == -1) {
                        values = null;
                    } else {
                        String str = hwKey.substring(dpos + 1, fpos);
                        int device = -1;
                        try {
                            device = Integer.valueOf(str);
                        } catch (NumberFormatException e) {
                        }
                        hwKey = hwKey.substring(fpos + 1);
                        // The setting is taken after "P" when present: "FdP16" and "F*cP5" give 16
                        // and 5, while "F1" gives 1.
                        int pos = hwKey.indexOf("P");
                        if (pos != -1) {
                            hwKey = hwKey.substring(pos + 1);
                        }
                        String sval = hwKey.trim();
                        int setting = -1;
                        // Open/close symbols map to 0 (close), 1 (open) and 2 (stop), the same
                        // values close(), open() and getShortString use; "o" maps to -2, shown as
                        // ON for dimmers.
                        if (sval.equals(")") || sval.equals("&lt;") || sval.equals("<")) {
                            setting = 0;
                        } else if (sval.equals("(") || sval.equals("&gt;") || sval.equals(">")) {
                            setting = 1;
                        } else if (sval.equals("^")) {
                            setting = 2;
                        } else if (sval.equals("o")) {
                            setting = -2;
                        } else {
                            try {
                                setting = Integer.valueOf(hwKey.trim());
                            } catch (NumberFormatException e) {
                                Log.d(TAG, "NumberFormatException with cmd:" + hwKey.trim());
                                // Any other unparseable setting becomes 0, i.e. off.
                                setting = 0;
                            }
                        }
                        values[0] = room;
                        values[1] = device;
                        values[2] = setting;
                    }
                } else {
                    int room = Integer.valueOf(hwKey.substring(0, fpos)).intValue();
                    String mood = hwKey.substring(fpos + 1);
                }
            }
        }
        return values;
    }

    /**
     * Returns null when no device in Home matches hwKey.
     */
    public Device getDevice() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return device;
    }

    public void setSetting(int setting) {
        this.setting = setting;
    }

    public void setSetting1(int setting) {
        this.setting1 = setting;
    }

    public void setSetting2(int setting) {
        this.setting2 = setting;
    }

    public int getSetting() {
        return this.setting;
    }

    public int getSetting1() {
        return this.setting1;
    }

    public int getSetting2() {
        return this.setting2;
    }

    /**
     * Mood and all-off keys (containing 'm' or 'a') are returned unchanged apart from the stripped
     * '!'. Otherwise a suffix is appended: with no device, setting 16 gives "FdP16" and setting 1
     * gives "F1". A non-zero setting1 gives e.g. "R1D2F*cP5,00:00:00,!R1D2FdP16", the form the
     * string constructor splits back. All other cases use the device's own encoding.
     */
    public String getCommand() {
        if (device == null && hwKey != null) {
            // Only keys with "D" are looked up here, so mood keys never trigger a lookup.
            int pos = hwKey.indexOf("D");
            if (pos != -1) {
                device = Home.getDeviceByHwKey(hwKey);
            }
        }
        if (hwKey != null) {
            int pos = hwKey.indexOf("m");
            boolean isMood = (pos != -1);
            boolean isAllOff = (hwKey.indexOf("a") != -1);

            // Rewrites hwKey itself, so later calls and getHwKey see the key without '!'; an empty
            // key throws here.
            while (hwKey.charAt(0) == '!') {
                hwKey = hwKey.substring(1);
            }

            if (isMood || isAllOff) {
                return hwKey;
            } else {
                String cmd = "";
                if (device == null) {
                    cmd =  (setting > 1? "FdP" + setting : "F" + setting);
                } else {
                    if(setting1 != 0) {
                        String pref = (setting > 1? "FdP" + setting : "F" + setting);
                        cmd = "F*cP" + setting1 + ",00:00:00,!" + hwKey + pref ;
                    } else {
                        cmd = device.getCommand(setting);
                    }
                }
                return hwKey + cmd;
            }
        } else {
            return "";
        }
    }

    /**
     * Returns "" when no device matches. Otherwise it returns the command, then "|Set <name>|",
     * then a localized off/on/"to N" phrase. Dimmers distinguish 0 (off), -2 (on) and a level;
     * other devices map any non-zero setting to on.
     */
    public String getUDP() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        if(device == null) {
            return "";
        } else {
            String msg = "Set " + device.getName();
            if (device.isDimmer()) {
                if (setting  == 0) {
                    msg += "|" + Home.getString(R.string.to_off);
                } else if (setting == -2 ) {
                    msg += "|" + Home.getString(R.string.to_on);
                } else {
                    msg += "|" + Home.getString(R.string.to) + setting;
                }
            } else {
                if (setting  == 0) {
                    msg += "|" + Home.getString(R.string.to_off);
                } else {
                    msg += "|" + Home.getString(R.string.to_on);
                }
            }
            return getCommand() + "|" + msg;
        }
    }

    public String getShortString() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        if(device == null) {
            return "";
        }
        // Open/close devices are checked before the generic off test, because their setting 0
        // means close, not off.
        if(isOpenClose()) {
            if (setting  == 0) {
                return Home.getString(R.string.close).toUpperCase();
            } else if (setting  == 1) {
                return Home.getString(R.string.open).toUpperCase();
            } else {
                return Home.getString(R.string.stop).toUpperCase();
            }
        }

        if (setting  == 0) {
            return Home.getString(R.string.off).toUpperCase();
        } else if ( device.isDimmer() || device.isColourLEDs()) {
            if (setting == -2 ) {
                return Home.getString(R.string.on).toUpperCase();
            } else {
                // Maps dimmer levels 1..32 onto 0..100% in steps of 5. The cast truncates val
                // before the multiply, so setting 16 gives (15/31)*20 = 9.67, then 9, then 45%;
                // setting 32 gives 100%.
                float val = ((((float)setting) - 1) / 31) * 20;
                int percent = (int)val * 5;
                return (percent + "%");
            }
        } else if (device.isMood()) {
            if (device.getMood().isAllOff()) {
                return Home.getString(R.string.off).toUpperCase();
            } else {
                return Home.getString(R.string.start_mood).toUpperCase();
            }
        } else {
            return Home.getString(R.string.on).toUpperCase();
        }
    }

    @Override
    public String getName() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? "" : device.getName());
    }

    /**
     * Prefers the stored key and falls back to the device's key, then to "".
     */
    @Override
    public String getHwKey() {
        if(hwKey != null) {
            return hwKey;
        } else if(device != null) {
            return device.getHwKey();
        } else {
            return "";
        }
    }

    @Override
    public String getType() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? "" : device.getType());
    }

    /**
     * Expects "HH:MM:SS" after an optional 'r': "r01:02:03" gives 3600+120+3 = 3723. An empty
     * string, fewer than three fields or non-numbers throw.
     */
    public int getDelaySecs() {
        String eTime = delay;
        if(eTime.charAt(0)=='r') {
            eTime = eTime.substring(1);
        }
        String[] split = eTime.split(":");
        int delayInSecs = Integer.parseInt(split[0]) * 60 * 60;
        delayInSecs += Integer.parseInt(split[1]) * 60;
        delayInSecs += Integer.parseInt(split[2]);
        return delayInSecs;
    }

    /**
     * Non-zero delays under 3 seconds are raised to "00:00:03"; "r00:00:01" also becomes
     * "00:00:03", which drops the 'r'.
     */
    public String getDelay() {
        if(delay.equals("00:00:00")) {
            return delay;
        } else if(getDelaySecs() < 3) {
            return "00:00:03";
        } else {
            return delay;
        }
    }

    /**
     * Assumed state, last on state and setting are all the same field, so turnOn and open just
     * return the current setting without changing it.
     */
    @Override
    public void setAssumedState(int state) {
        this.setting = state;
    }

    @Override
    public int getAssumedState() {
        return setting;
    }

    @Override
    public int getLastOnState() {
        return setting;
    }

    @Override
    public boolean isDimmer() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isDimmer());
    }

    @Override
    public boolean isHeating() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isHeating());
    }

    @Override
    public boolean isPir() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isPir());
    }

    @Override
    public boolean isMagSwitch() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isMagSwitch());
    }

    @Override
    public boolean isPaired() {
        return true;
    }

    @Override
    public boolean isCamera() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isCamera());
    }

    @Override
    public boolean isOpenClose() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isOpenClose());
    }

    @Override
    public boolean isActiveDevice() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isActiveDevice());
    }

    @Override
    public boolean isPassiveDevice() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isPassiveDevice());
    }

    @Override
    public String getZoneName() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? "" : device.getZoneName());
    }

    @Override
    public int turnOff() {
        setting = 0;
        return setting;
    }

    @Override
    public int turnOn() {
        return getLastOnState();
    }

    @Override
    public int close() {
        setting = 0;
        return setting;
    }

    @Override
    public int open() {
        return getLastOnState();
    }

    /**
     * 2 is the same value getValues assigns to "^".
     */
    @Override
    public int stop() {
        setting = 2;
        return setting;
    }

    @Override
    public boolean isLightSwitch() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? false : device.isLightSwitch());
    }

    @Override
    public int getDrawable() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        return (device == null? 0 : device.getDrawable());
    }

    @Override
    public boolean isMood() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        if(device == null) {
            // With no matching device, any key containing "F" is treated as a mood.
            return hwKey != null && hwKey.indexOf("F") != -1;
        } else {
            return device.isMood();
        }
    }

    @Override
    public boolean isRadiator() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        if(device == null) {
            // Same fallback test as isMood, so an unmatched key containing "F" reports true for
            // both.
            return hwKey!=null && hwKey.indexOf("F")!=-1;
        } else {
            return device.isRadiator();
        }
    }

    @Override
    public boolean isColourLEDs() {
        if(device == null) {
            device = Home.getDeviceByHwKey(hwKey);
        }
        if(device == null) {
            return hwKey!=null && setting1 != 0;
        } else {
            return device.isColourLEDs();
        }
    }

    /**
     * The delay goes after a comma, as the string constructor splits it off. For colour commands,
     * whose getCommand already holds two commas, it becomes the fourth field.
     */
    @Override
    public String toString() {
        String str = "";
        if (delay.equals("00:00:00")) {
            str = getCommand();
        } else {
            str = getCommand() + "," + delay;
        }
        return str;
    }

    /**
     * Gives {hwKey: setting}, adds setting1 and setting2 only for colour LEDs and delay only when
     * non-zero. The isColourLEDs call may trigger a device lookup.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject act = new JSONObject();
        if(isColourLEDs()) {

            act.put("setting1",setting1);
            act.put("setting2",setting2);
        }
        if (!delay.equals("00:00:00")) {
            act.put("delay", delay);
        }
        act.put(hwKey, setting);
        return act;
    }

    /**
     * Converts the one-based room to a zero-based index: "R3D2" and "R3FmP2" both give 2. Keys not
     * starting with "R", or with neither "D" nor "F", give -1.
     */
    public int getZoneId() {
        int room = -1;
        if (hwKey != null) {
            if (hwKey.charAt(0) == 'R') {
                int pos = hwKey.indexOf("D");
                if(pos == -1) {
                    pos = hwKey.indexOf("F");
                }
                if(pos != -1) {
                    String str = hwKey.substring(1, pos);
                    room = Integer.parseInt(str) - 1;
                }
            }
        }
        return room;
    }

    /**
     * Zero-based index of the number after "D", cut at any "F": "R3D2" gives 1. A non-numeric part
     * such as "h" in "R1DhF" leaves -1.
     */
    public int getDeviceId() {
        int device = -1;
        if (hwKey != null) {
            int pos = hwKey.indexOf("D");
            if (pos != -1) {
                String str = hwKey.substring(pos+1);
                pos = str.indexOf("F");
                if (pos != -1) {
                    str = str.substring(0,pos);
                }
                try {
                    device = Integer.parseInt(str) - 1;
                } catch (NumberFormatException e) {
                }
            }
        }
        return device;
    }

    public int getMoodId() {
        int mood = -1;
        if (hwKey != null && isMood()) {
            int pos = hwKey.indexOf("F");
            if (pos != -1) {
                String str = hwKey.substring(pos+1);
                // A key whose text after "F" starts with 'a' is given mood index 2.
                if (str.charAt(0) == 'a') {
                    mood = 2;
                } else {
                    // The letters after "F" ("mP" in "R1FmP2") are dropped; the number is one-based.
                    str = str.replaceAll("\\D", "");
                    mood = Integer.parseInt(str) - 1;
                }
            }
        }
        return mood;
    }

    /**
     * Set only by the string constructor; null for actions built from a Device or a raw key.
     */
    public String getDeviceType() {
        return type;
    }
}
