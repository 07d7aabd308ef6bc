/*
 * Static store for dawn and dusk times ("HH:MM") and a last-update day, kept in the "location"
 * SharedPreferences. init must supply a Context first. Until then getSharedPreferences returns
 * null, the getters return 06:00 and 18:00, and the setters do nothing. gotDawnDusk records
 * today's day and checkDawnDusk reports whether that day is today. getDST reads only the default
 * time zone.
 */
package com.midanix.lightwaverf.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class DawnDusk {

    private static final String TAG = "DawnDusk";

    /**
     * Overwritten on every getSharedPreferences call rather than cached.
     */
    private static SharedPreferences sharedPreferences;
    private static Context context;
    public static void init(Context _context) {
        context = _context;
    }

    /**
     * Fetches the preferences afresh each call with mode 0 (private); a RuntimeException from the
     * platform is logged and yields null.
     */
    public static SharedPreferences getSharedPreferences() {
        sharedPreferences=null;
        try {
            if (context != null) {
                sharedPreferences = context.getSharedPreferences("location", 0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sharedPreferences = null;
        }
        return sharedPreferences;
    }

    /**
     * An empty stored value is treated like a missing one and replaced with "06:00".
     */
    public static String getDawn() {
        String dawn = "06:00";
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences == null) {
            return dawn;
        } else {
            dawn = sharedPreferences.getString("dawn", "06:00");
            if(dawn.length() == 0) {
                dawn = "06:00";
            }
        }
        return dawn;
    }

    /**
     * Passing Calendar.HOUR returns the hour, and any other value returns the minute. Defaults are 6 and
     * 0. A value without exactly one ":" gives 0.
     */
    public static int getDawn(int field) {
        String dawn = "0";
        int ret = 0;
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences == null) {
            return (field==Calendar.HOUR?6:0);
        } else {
            dawn = sharedPreferences.getString("dawn", "06:00");
            if(dawn.length() == 0) {
                dawn = "06:00";
            }
        }
        String[] split = dawn.split(":");
        try {
            if(split.length == 2) {
                // Only Calendar.HOUR selects the hour, so passing Calendar.HOUR_OF_DAY returns the
                // minute; "06:30" gives 6 or 30.
                ret = (field==Calendar.HOUR? Integer.parseInt(split[0]) : Integer.parseInt(split[1]));
            }
        } catch (NumberFormatException e) {
            ret = (field==Calendar.HOUR? 6 : 0);
        }
        return ret;
    }

    /**
     * Stores the string as given, without checking that it is "HH:MM"; commit writes
     * synchronously.
     */
    public static void setDawn(String h) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences != null) {
            Log.d(TAG, "setDawn (" + h + ")");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("dawn", h);
            editor.commit();
        }
    }

    public static String getDusk() {
        String dusk = "18:00";
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences == null) {
            return dusk;
        } else {
            dusk = sharedPreferences.getString("dusk", "18:00");
            if(dusk.length() == 0) {
                dusk = "18:00";
            }
        }
        return dusk;
    }

    /**
     * Mirrors getDawn(int) with defaults 18 and 0. "18:30" gives 18 for Calendar.HOUR and 30
     * otherwise, and a value such as "1830" gives 0.
     */
    public static int getDusk(int field) {
        String dusk = "0";
        int ret = 0;
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences == null) {
            return (field==Calendar.HOUR? 18 : 0);
        } else {
            dusk = sharedPreferences.getString("dusk", "18:00");
            if(dusk.length() == 0) {
                dusk = "18:00";
            }
        }
        String[] split = dusk.split(":");
        try {
            if(split.length == 2) {
                ret = (field==Calendar.HOUR ? Integer.parseInt(split[0]) : Integer.parseInt(split[1]));
            }
        } catch (NumberFormatException e) {
            ret = (field==Calendar.HOUR? 18 : 0);
        }
        return ret;
    }

    public static void setDusk(String h) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences != null) {
            Log.d(TAG,"setDusk (" + h + ")");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("dusk",h);
            editor.commit();
        }
    }

    public static void gotDawnDusk() {
        Calendar c = Calendar.getInstance();
        // The day is stored as day/month/two-digit year (year minus 2000), zero-padded, the same
        // format checkDawnDusk builds to compare.
        String date = String.format("%02d/%02d/%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH)+ 1, (c.get(Calendar.YEAR) - 2000));
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences != null) {
            Log.d(TAG,"gotDawnDusk (" + date + ")");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("updateDate",date);
            editor.commit();
        }
    }

    /**
     * True only if gotDawnDusk ran earlier on the same calendar day. A missing record defaults to
     * "01/01/01", and a missing Context gives false.
     */
    public static boolean checkDawnDusk() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences != null) {
            Calendar c = Calendar.getInstance();
            String lastUpdate = sharedPreferences.getString("updateDate", "01/01/01");
            String now = String.format("%02d/%02d/%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH)+ 1, (c.get(Calendar.YEAR) - 2000));
            Log.d(TAG,"checkDawnDusk lastUpdate:" + lastUpdate + " now:" + now + " test:" + lastUpdate.equals(now));
            return lastUpdate.equals(now);
        }
        return false;
    }

    /**
     * Returns 1 when the default time zone observes daylight saving and the current instant falls
     * inside it, otherwise 0.
     */
    public static int getDST() {
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone.useDaylightTime()) {
            Calendar date = Calendar.getInstance();
            if (timeZone.inDaylightTime(date.getTime())) {
                return 1;
            }
        }
        return 0;
    }

}
