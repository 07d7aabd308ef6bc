/*
 * Holds the whole house model for the app as static state: zones with their devices and moods,
 * events, timers, heating profiles and user accounts. Simple settings live in the private "home"
 * SharedPreferences. load() parses house.json, from private storage or else the bundled asset,
 * through populateFromJson(). save() rebuilds masterJsonObject from the model and those
 * preferences, writes house.json and copies the text into the matching Account; saveAccounts()
 * writes accounts.json. Changes reach the hub through UdpSend, and bulk pushes run as chains of
 * java.util.Timer tasks one to two seconds apart that share the eventId and timerId cursors. The
 * context must be set first, through setMainActivity() or startUpdates(); without it
 * getSharedPreferences() returns null and most setters silently do nothing.
 */
package com.midanix.lightwaverf.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.midanix.lightwaverf.Constants;
import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.Util;
import com.midanix.lightwaverf.activity.ActionErrorActivity;
import com.midanix.lightwaverf.activity.DebugActivity;
import com.midanix.lightwaverf.activity.EnergyActivity;
import com.midanix.lightwaverf.activity.EventActionsActivity;
import com.midanix.lightwaverf.activity.EventsActivity;
import com.midanix.lightwaverf.activity.LightWaveRFActivity;
import com.midanix.lightwaverf.activity.LoginActivity;
import com.midanix.lightwaverf.activity.TimerInitActivity;
import com.midanix.lightwaverf.activity.TimersActivity;
import com.midanix.lightwaverf.activity.ZoneActivity;
import com.midanix.lightwaverf.activity.ZonesActivity;
import com.midanix.lightwaverf.customViews.EventDeviceView;
import com.midanix.lightwaverf.customViews.StatusBar;
import com.midanix.lightwaverf.httpclient.LightwaveHttpClient;
import com.midanix.lightwaverf.rfSettings.RemoteSettings;
import com.midanix.lightwaverf.rfSettings.XMLConfig;
import com.midanix.lightwaverf.udp.UdpSend;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home
{
	
	private static final String TAG="Home";
	private static final String JSON_FILE_NAME = "house.json";
	private static final String ACCOUNTS_FILE_NAME = "accounts.json";
	/**
	 * Set true by incActivityCount and false by decActivityCount; in this class it is read only by
	 * their log lines.
	 */
	private static boolean isInForeground = false;

	/**
	 * Last remote state announced to the user. It starts true, so local readings must accumulate
	 * before the first switch is reported.
	 */
	private static boolean prevRemote = true;
	/**
	 * Signed debounce counter for updateStatusBar: positive values count readings of remote,
	 * negative values count readings of local, and each change of direction resets it to zero.
	 */
	private static int remoteCount = 0;
	/**
	 * Cleared together with atHome whenever switchAccount loads another account.
	 */
	public static boolean atHomeClicked = false;
	
	/**
	 * Zone ids run from 0 to MAX_ZONES-1; getFreeZoneId hands out only ids in that range.
	 */
	public static final int MAX_ZONES = 8;
	/**
	 * Cap on the errors list kept by addError and read back by getActionErrors.
	 */
	public static final int MAX_ERRORS = 4;

	/**
	 * Written as config "version" by addConfigToMasterJSON. Once a saved file is reloaded, ver
	 * becomes nonzero and getRegistered switches from deriving the flag to reading it.
	 */
	private static final int VERSION = 1;
	/**
	 * Application-wide context, set by setMainActivity or startUpdates. getString returns "" and
	 * getSharedPreferences returns null while it is unset.
	 */
	private static Context context;
	private static StatusBar statusBar;
	private static LoginActivity loginActivity;
	public static boolean atHome;
	private static String currentSSID;

	public static ActionErrorActivity actionErrorActivity = null;
	public static DebugActivity debugActivity = null;
	
	public static EventDeviceView eventDeviceView = null;
	public static TimerInitActivity timerInitActivity;
	public static TimersActivity timersActivity = null;
	public static EventActionsActivity eventActionsActivity;
	public static ZoneActivity zoneActivity;
	public static ZonesActivity zonesActivity;
	
	/**
	 * Core model lists. populateFromJson replaces them from house.json, and pullHome replaces them
	 * from the XML the server returns.
	 */
	private static ArrayList<Zone> zones = null;
	private static ArrayList<LTimer> timers;
	private static ArrayList<Event> events = null;
	private static ArrayList<String> profileNames = null;
	private static ArrayList<Profile> profiles = null;
	private static ArrayList<Account> accounts = null;
	private static Account account = null;
	private static String activeProfile = "";
	/**
	 * Root JSON of the current house. It is replaced by populateFromJson and rebuilt by save and
	 * saveAccount, and settingsUpdated and getJsonString read it.
	 */
	private static JSONObject masterJsonObject = null;
	/**
	 * Set by load() from RemoteSettings.haveCredentials(); settingsUpdated acts only while it is
	 * false.
	 */
	private static boolean houseConfigured = false;
	/**
	 * Names of events that the repeating task in removeDeviceFromEventsB changed.
	 */
	private static ArrayList<String> eventsAffected;
	/**
	 * Root "key" value of the house JSON. It is read at load and written back unchanged by
	 * addConfigToMasterJSON.
	 */
	private static String key=null;
	private static Address address=null;
	private static ArrayList<String> users=null;
	private static String hubSerial=null;
	private static String password=null;
	private static String email=null;
	private static String pin=null;
	private static String name=null;
	/**
	 * In-memory copy of the "eTag" preference, loaded lazily by getTag.
	 */
	private static String eTag=null;
	/**
	 * Reassigned on every getSharedPreferences call, so it only mirrors the latest lookup.
	 */
	private static SharedPreferences sharedPreferences;
	/**
	 * Mirrors the "pushRequired" preference. load() reloads it and dirty() reports it.
	 */
	private static boolean pushRequired=false;
	/**
	 * Cursor shared by the storeEvent, storeRenamedEvent and updateEventAfterZoneDeletion chains.
	 * Each step advances this same field, so only one of those chains should run at a time.
	 */
	private static int eventId=0;
	/**
	 * Cursor shared by the storeTimer, updateTimerAfterZoneDeletion and
	 * updateTimerAfterEventDeletion chains, with the same one-chain-at-a-time rule as eventId.
	 */
	private static int timerId=0;
	public static EventsActivity eventsActivity;
	private static Event editEvent;
	/**
	 * Repeating timer of removeDeviceFromEventsB. It is reused while it runs and set back to null
	 * when its task cancels it.
	 */
	private static Timer eventsDeviceRemove_tmr;
	/**
	 * Day and zone carried between the delayed steps of storeHeatingProfiles. storeHeatingProfile
	 * builds its command from these fields.
	 */
	private static int heatingProfileId=0;
	private static int heatingZoneId=0;
	/**
	 * Number of activities currently counted as visible. userMessage drops messages while it is
	 * zero, and reaching zero stops the listener.
	 */
	private static int activityCount=0;
	/**
	 * Created when the class initialises, so it posts to the Looper of the thread that first
	 * touches Home.
	 */
	private static Handler toastHandler = new Handler();
	/**
	 * Remaining three-second display slots of the current toast. Zero means no toast is running,
	 * so the next message is shown at once instead of queued.
	 */
	private static int toastCount;
	private static Toast myToast;
	/**
	 * Text of the toast on screen; hideUserMessage compares against it.
	 */
	private static String toastMessage;
	/**
	 * Messages waiting for the current toast to finish. userMessage keeps each text at most once
	 * here.
	 */
	private static ArrayList<String> toastQueue = new ArrayList<String>();
	public static EnergyActivity energyActivity;
	private static Timer deleteTimers_tmr;
	private static String deletedEventName;
	/**
	 * Stored as an extra single-key entry inside the heatingProfiles array rather than as its own
	 * config field.
	 */
	private static String holidayProfileEndDate="";
	/**
	 * True from storeEventsAndTimers until storeTimer has pushed the last timer.
	 */
	public static boolean syncing = false;
	/**
	 * Set by startUpdates so that the next incActivityCount does not load the house a second time.
	 */
	private static boolean updatesCalled = false;
	/**
	 * Config "version" read by populateFromJson; zero when the key is absent.
	 */
	private static int ver=0;
	/**
	 * Four readings parsed by setMeterValues from a five-field comma list.
	 */
	public static int[] meterValues = new int[4];
	/**
	 * Device that the repeating task in removeDeviceFromEventsB strips out of events.
	 */
	private static Device deviceToRemove;
	/**
	 * Zone id that the deletion chains match actions and timer commands against.
	 */
	private static int deletedZoneId;
	
	/**
	 * Builds the display string "<version> name <build> code <firmware> hubVersion" from package
	 * info and the stored WFL version. It returns "" if the package lookup fails, and it needs
	 * context to be set.
	 */
	public static String getVersionString()
	{
		String v = "";
        try 
        {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            v = String.format("%s %s %s %d %s %s", 
            		getString(R.string.version), 
            		versionName, 
            		getString(R.string.build), 
            		versionNumber,
            		getString(R.string.firmware),
            		getWFLVersion());
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	Log.d(TAG, "PackageManager package not found");
        }
        
        return v;
	}
	
	public static void setStatusBar(StatusBar g)
	{
		statusBar = g;
	}
	
	public static ArrayList<LTimer> getTimers()
	{
		return timers;
	}
	
	/**
	 * Returns true and saves only when the timer is in the list. A missing timer or a null list
	 * leaves the stored file untouched.
	 */
	public static boolean removeTimer(LTimer timer)
	{
		boolean result = false;
		if (timers!=null)
		{
			int i=timers.indexOf(timer);
			if (i!=-1)
			{
				timers.remove(i);
				save();
				result=true;
			}
		}
		return result;
	}

	/**
	 * Swaps the timer with its predecessor, so [A,B,C] with C becomes [A,C,B]. A timer at index 0,
	 * a missing timer or a null list returns false without saving.
	 */
	public static boolean moveTimerUp(LTimer timer)
	{
		boolean result = false;
		if (timers!=null)
		{
			int i=timers.indexOf(timer);
			if (i!=-1 && i!=0)
			{
				Collections.swap(timers, i, i-1);
				save();
				result = true;
			}
		}
		return result;
	}


	/**
	 * setEmail and setPassword each save the old house first. clearHouse then empties the lists,
	 * and the final save writes the empty house under the new credentials.
	 */
	public static void setupDemoAccount(String email, String password)
	{
		setEmail(email);
		setPassword(password);
		clearHouse();
		setDemoMode(true);
		save();
	}

	/**
	 * Exact, case-sensitive email match; returns false while accounts has not been loaded.
	 */
	public static boolean checkIfAccountLoaded(String email)
	{
		boolean result=false;
		if (accounts!=null)
		{
			for (Account a:accounts)
			{
				if (a.getEmail().equals(email) )
				{
					result=true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Needs accounts to be loaded. Returns the first account whose email equals the current email,
	 * or null.
	 */
	public static Account getAccount()
	{
		for (Account a:accounts)
		{
			if (a.getEmail().equals(Home.getEmail()))
				return a;
		}
		return null;
	}

	/**
	 * Switching order matters. The current model is first captured into its account entry without
	 * writing the file, the new credentials and default settings go into preferences with saving
	 * off, and then house.json is overwritten with the stored settings text. Saving earlier would
	 * rebuild house.json from the old in-memory house. load() then reparses the file, and config
	 * keys present there override the defaults just set, which act only as fallbacks.
	 */
	public static void switchAccount(Account _account)
	{
	
		// return if no account specified or no context
		if (context==null || _account==null)
			return;
		
		// if the current account is in accounts then update the current account settings before switching

		for (Account a:accounts)
		{
			boolean b = a.getEmail().equals(Home.getEmail());
			Log.d(TAG,"switchAccount before switch:"+a+" "+b);
			if (b)
			{
				// saveAccount(a,false) fills the entry with a JSON snapshot and the current
				// credentials only in memory; saveAccounts near the end writes the file.
				saveAccount(a,false);
				break;
			}
		}

		// reset the at-home state
		atHomeClicked=false;
		atHome=false;
		// update the user info
		setEmail(_account.getEmail(),false);
		setPassword(_account.getPassword(),false);
		setRegistered(true);
		setName("",false);
		setImpKwh(0,false);
		setElecRate(9f,false);
		setMac("",false);
		setDefaultLocation(false);

		// save the settings to the json file
	    OutputStream os;
        try
        {
	        os = context.openFileOutput(JSON_FILE_NAME,0);
			os.write(_account.getSettings().getBytes());
			os.close();
		}
        catch (FileNotFoundException e)
        {
				// A failed write shows a message and then aborts the switch with a
				// RuntimeException, after preferences have already been changed.
				userMessage(R.string.message8);
				throw new RuntimeException(e);
		}
        catch (IOException e)
        {
			userMessage(R.string.message8);
			throw new RuntimeException(e);
		}
        
		
		// reload the settings
		load();

		// write the accounts out
		saveAccounts();
		
		// Logs only, to show which entry now matches the active email.
		for (Account a:accounts)
		{
			boolean b = a.getEmail().equals(Home.getEmail());
			Log.d(TAG,"switchAccount after switch:"+a+" "+b);
		}
		
	}
	
	/**
	 * Looks the device up by its hub key; unknown keys are ignored.
	 */
	public static void setDeviceState(String hwKey, int state)
	{
		Device device = Home.getDeviceByHwKey(hwKey);
		if (device!=null)
		{
			device.setAssumedState(state, false);
		}
	}
	
	/**
	 * Copies both lock flags from the given object onto the model's device that has the same hub
	 * key.
	 */
	public static void setDeviceLock(Device d)
	{
		Device device = Home.getDeviceByHwKey(d.getHwKey());
		
		if (device!=null)
		{
			device.locked = d.locked;
			device.fullyLocked = d.fullyLocked;
		}
	}
	
	/**
	 * commit() writes synchronously. Without a context nothing is stored and getDemoMode keeps
	 * returning false.
	 */
	public static void setDemoMode(boolean b)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("demoMode", b);
			editor.commit();
		}

	}
	
	public static boolean getDemoMode()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			return p.getBoolean("demoMode", false);
		}
		return false;
	}

	/**
	 * Forwards a hub response to the debug screen only while one is registered.
	 */
	public static void gotResponse(String r)
	{
		if (debugActivity!=null)
			debugActivity.gotResponse(r);
	}

	public static void updateRemoteUI(boolean connectMode)
	{
		
		boolean useRemote = UdpSend.getRemote();
		// Remote mode counts as on when either connect mode is passed in or UdpSend reports remote
		// use.
		boolean remote = connectMode || useRemote;
		
		if (Home.zonesActivity!=null)
			Home.zonesActivity.updateRemoteUI(remote);
		
	}

	public static void updateHomeUI(boolean atHome)
	{
		if (Home.zonesActivity!=null)
			Home.zonesActivity.updateHomeUI(atHome);
	}
	
	/**
	 * Announces a switch between local and remote only after three readings in the new direction.
	 * From prevRemote true, three false readings take remoteCount through -1, -2 and -3; the third
	 * shows message23 and sets prevRemote false. A reading equal to prevRemote leaves the counter
	 * unchanged, while one in the opposite direction resets it to zero. The screens below are
	 * refreshed on every call with the raw value.
	 */
	public static void updateStatusBar(boolean connectMode) {
		
		boolean useRemote = UdpSend.getRemote();
		boolean remote = (connectMode || useRemote);

		if (prevRemote!=remote)
		{
			if (remote)
			{
				if (remoteCount<0)
				{
					remoteCount=0;
				}
				else
				{
					remoteCount++;
				}
			
			}
			else
			{
				if (remoteCount>0)
				{
					remoteCount=0;
				}
				else
				{
					remoteCount--;
				}
			}
			
			// only change the UI after 3 consecutive counts
			if (remoteCount==-3 || remoteCount==3)
			{
				if (remote)
				{
					Home.userMessage(R.string.message24);
				}
				else
				{
					Home.userMessage(R.string.message23);
				}
				prevRemote=remote;
			}
		}


		if (Home.statusBar!=null)
		{
			Home.statusBar.updateRemoteUI(remote);
			// At home means the configured SSID equals the SSID the device is connected to now.
			Home.statusBar.updateHomeUI(Home.getSSID().equals(Home.getCurrentSSID()));
		}
		
		if (Home.zonesActivity!=null)
		{
			Home.zonesActivity.updateRemoteUI(remote);
			Home.zonesActivity.updateHomeUI(Home.getSSID().equals(Home.getCurrentSSID()));
		}
	}

	/**
	 * The main activity doubles as the application context for resources and preferences.
	 */
	public static void setMainActivity(LightWaveRFActivity mainActivity)
	{
		Home.context = mainActivity;
	}

	/**
	 * Returns null both when no context is set and when the context is some other kind of Context.
	 */
	public static LightWaveRFActivity getMainActivity()
	{
		LightWaveRFActivity mainActivity = null;
		if (context==null)
		{
			mainActivity = null;
		}
		else if (context instanceof LightWaveRFActivity)
		{
			mainActivity = (LightWaveRFActivity) Home.context;
		}
		
		return mainActivity;
	}
	
	public static void setLoginActivity(LoginActivity loginActivity)
	{
		Home.loginActivity = loginActivity;
	}

	public static LoginActivity getLoginActivity()
	{
		LoginActivity la = null;
		if (loginActivity!=null && loginActivity instanceof LoginActivity)
		{
			la = Home.loginActivity;
		}
		
		return la;
	}

	public static String getKey()
	{
		return key;
	}

	public static ArrayList<Zone> getZones()
	{
		return zones;
	}

	public static void setZones(ArrayList<Zone> zones)
	{
		Home.zones=zones;
	}

	/**
	 * Replaces the zone list with an empty one without saving, and returns the new list.
	 */
	public static ArrayList<Zone> clearZones()
	{
		zones = new ArrayList<Zone>();
		return zones;
	}

	/**
	 * Empties zones, events, timers and heating profiles without saving. Profile names, accounts
	 * and preferences are kept.
	 */
	public static void clearHouse()
	{
		zones = new ArrayList<Zone>();
		events = new ArrayList<Event>();
		timers = new ArrayList<LTimer>();
		profiles = new ArrayList<Profile>();
	}

	/**
	 * When the energy screen is open and eventCheck is set, the raw text goes there and
	 * meterValues is left alone. Otherwise only a list of exactly five comma fields is parsed. For
	 * example "h,p=120, 340, 5, 7800;x" gives [120, 340, 5, 7800]: the text up to "=" is cut from
	 * field 1 and the text from ";" is cut from field 4. A non-numeric field throws
	 * NumberFormatException.
	 */
	public static void setMeterValues(String values, boolean eventCheck) {
		String[] data = values.split(",");

		if (energyActivity != null && eventCheck) {
			energyActivity.updateMeter(values);
		}
		else {
			if (data.length == 5) {
				int pos = data[1].indexOf("=");
				if (pos != -1)
					data[1] = data[1].substring(pos + 1);

				pos = data[4].indexOf(";");
				if (pos != -1)
					data[4] = data[4].substring(0, pos);

				meterValues[0] = Integer.parseInt(data[1].trim());
				meterValues[1] = Integer.parseInt(data[2].trim());
				meterValues[2] = Integer.parseInt(data[3].trim());
				meterValues[3] = Integer.parseInt(data[4].trim());

			}
		}
	}

	/**
	 * Renames duplicates in place without saving. For each zone, every other zone with the same
	 * name gets " 1", " 2" and so on appended, so three zones named Hall become Hall, Hall 1 and
	 * Hall 2. Later passes find the names already distinct.
	 */
	public static void ensureUniqueZoneNames()
	{
		if (zones==null) return;
		for (Zone zA:zones)
		{
			String zN = zA.getName();
			int i=1;
			for (Zone zB:zones)
			{
				if (zA==zB) continue;
				String n = zB.getName();
				if (zN.equals(n))
				{
					n+=" "+i;
					zB.setName(n);
					i++;
				}
			}
		}
	}

	/**
	 * Works like ensureUniqueZoneNames and also sets nameChanged on each renamed event, which
	 * storeRenamedEvent looks for when pushing renamed events to the hub.
	 */
	public static void ensureUniqueEventNames()
	{
		if (events==null) return;
		for (Event eA:events)
		{
			String eN = eA.getName();
			int i=1;
			for (Event eB:events)
			{
				if (eA==eB) continue;
				String n = eB.getName();
				if (eN.equals(n))
				{
					n+=" "+i;
					eB.setName(n);
					eB.nameChanged=true;
					i++;
				}
			}
		}
	}

			
	
	/**
	 * Returns "" instead of failing when no context is set, so callers may see empty text early in
	 * startup.
	 */
	public static String getString(int resId)
	{
		String s;
		if (context==null)
		{
			s="";
		}
		else
		{
			s = context.getResources().getString(resId);
		}
		return s;
	}

	/**
	 * Returns null when no context is set.
	 */
	public static String[] getStringArray(int resId)
	{
		String[] s = null;
		
		if (context!=null)
		{

			s = context.getResources().getStringArray(resId);
		}
		return s;
	}

	/**
	 * Reloads email and password from preferences; without preferences the cached values stay.
	 */
	private static void populateUsernamePw()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return;
		}
		email = p.getString("email", "");
		password = p.getString("password","");
	}

	/**
	 * Requires a "users" array at the root of the house JSON, otherwise JSONException.
	 */
	private static void populateUsers() throws JSONException
	{
		JSONArray jsonUsers = masterJsonObject.getJSONArray("users");
		Home.users = new ArrayList<String>(jsonUsers.length());
		for (int i=0;i<jsonUsers.length();i++)
		{
			users.add(i, jsonUsers.getString(i));
		}
	}

	/**
	 * "address" and its five string keys are required. "geoLocation" is optional, and missing lat
	 * or lon become "".
	 */
	private static void populateAddress() throws JSONException
	{
		JSONObject jsonAddress = masterJsonObject.getJSONObject("address");
		JSONObject jsonLatLong = jsonAddress.optJSONObject("geoLocation");
		if (jsonLatLong==null)
		{
			jsonLatLong = new JSONObject();
		}
		Home.address = new Address(
				jsonAddress.getString("line1"),
				jsonAddress.getString("line2"),
				jsonAddress.getString("city"),
				jsonAddress.getString("postcode"),
				jsonAddress.getString("country"),
				jsonLatLong.optString("lat",""),
				jsonLatLong.optString("lon","")
		);

	}
	
	/**
	 * Uses the resource default when preferences are missing or hold an empty value. Commas become
	 * dots, so a stored "51,5" is returned as "51.5".
	 */
	public static String getLat()
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return Home.getString(R.string.default_latitude);
		}
		String s=p.getString("lat", Home.getString(R.string.default_latitude));
		if (s.length()==0)
		{
			s = Home.getString(R.string.default_latitude);
		}
		
		return s.replace(",", ".");
	}
	
	/**
	 * Same fallback and comma rule as getLat.
	 */
	public static String getLon()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return Home.getString(R.string.default_longitude);
		}
		
		String s=p.getString("lon", Home.getString(R.string.default_longitude));
		if (s.length()==0)
		{
			s = Home.getString(R.string.default_longitude);
		}
		
		return s.replace(",", ".");
	}
	
	/**
	 * Same fallback as getLat, without the comma replacement.
	 */
	public static String getCity()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return Home.getString(R.string.default_city);
		}
		String s = p.getString("city", Home.getString(R.string.default_city));		
		if (s.length()==0)
		{
			s = Home.getString(R.string.default_city);
		}
		
		return s;
	}

	public static String getCountry()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return Home.getString(R.string.default_country);
		}
		
		String s = p.getString("country", Home.getString(R.string.default_country));
		if (s.length()==0)
		{
			s = Home.getString(R.string.default_country);
		}

		return s;
	}

	public static String getTimeZone()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return Home.getString(R.string.default_timezone);
		}
		
		String s = p.getString("time_zone", Home.getString(R.string.default_timezone));
		if (s.length()==0)
		{
			s = Home.getString(R.string.default_timezone);
		}

		return s;
	}

	public static void setElecRate(String elecRate)
	{
		Home.setElecRate(elecRate, true);
	}

	/**
	 * Float.parseFloat throws on text that is not a number. With doSave, both house.json and
	 * accounts.json are written.
	 */
	public static void setElecRate(String elecRate, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putFloat("elecCost", Float.parseFloat(elecRate));
			editor.commit();		
			if (doSave)
			{
				save();
				saveAccounts();
			}
		}

	}


	public static void setLat(String lat)
	{
		Home.setLat(lat, true);
	}

	/**
	 * With doSave only house.json is written; unlike setCity it does not call saveAccounts.
	 */
	public static void setLat(String lat, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			Log.d(TAG, "setLat ("+lat+")" + " save:"+doSave);
			editor.putString("lat", lat);
			editor.commit();
			if (doSave)
			{
				save();
			}
		}

	}

	public static void setLon(String lon)
	{
		Home.setLon(lon, true);
	}

	public static void setLon(String lon, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			Log.d(TAG, "setLon ("+lon+")" + " save:"+doSave);
			editor.putString("lon", lon);
			editor.commit();
			if (doSave)
			{
				save();
			}
		}

	}

	public static void setCity(String city)
	{
		Home.setCity(city, true);
	}

	/**
	 * With doSave both house.json and accounts.json are written.
	 */
	public static void setCity(String city, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			Log.d(TAG, "setCity ("+city+")" + " save:"+doSave);
			final SharedPreferences.Editor editor = p.edit();
			editor.putString("city", city);
			editor.commit();		
			if (doSave)
			{
				save();
				saveAccounts();
			}
		}

	}

	public static void setCountry(String country)
	{
		Home.setCountry(country, true);
	}

	public static void setCountry(String country, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			
			final SharedPreferences.Editor editor = p.edit();
			Log.d(TAG, "setCountry ("+country+")" + " save:"+doSave);
			editor.putString("country", country);
			editor.commit();	
			if (doSave)
			{
				save();
				saveAccounts();
			}
		}
							
	}

	public static void setTimeZone(String timeZone)
	{
		Home.setTimeZone(timeZone, true);
	}

	/**
	 * Expects "label|offset". "GMT Greenwich Mean Time|0" sends "!FzP0" to the hub. The hub is
	 * told only when doSave is true, and an offset that is not a number is only logged. The split
	 * pattern escapes "|" because split takes a regular expression.
	 */
	public static void setTimeZone(String timeZone, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			Log.d(TAG, "setTimeZone ("+timeZone+")" + " save:"+doSave);
			SharedPreferences.Editor editor = p.edit();
			editor.putString("time_zone", timeZone);
			editor.commit();	
			if (doSave)
			{

				String[] tokens = timeZone.split("\\|");
				if (tokens.length>1)
				{
					try
					{
						int tzOffset = Integer.parseInt(tokens[1]);
					    UdpSend.send("!FzP"+tzOffset);
					}
					catch (NumberFormatException e)
					{
						Log.d(TAG, "Problem setting time zone on WFL");
					}
				}
				
				save();
				saveAccounts();
			}
		}
								
	}

	/**
	 * Derives the zone from the device default. The raw offset is divided into whole hours, so
	 * +5:30 becomes 5, and the abbreviation is the first letter of each word of the display name.
	 * "Greenwich Mean Time" at offset 0 is stored as "GMT Greenwich Mean Time|0".
	 */
	public static void setTimeZone()
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			TimeZone local = TimeZone.getDefault();
			int offset_h = local.getRawOffset()/(60*60*1000);
			
			String name = local.getDisplayName();
			String abbre = "";
			String[] tokens = name.split(" ");
			for (String t:tokens)
			{
				char a = t.charAt(0);
				abbre+=a;
			}
			
			String timeZone = String.format("%s %s|%d", abbre, name, offset_h);
			SharedPreferences.Editor editor = p.edit();
			editor.putString("time_zone", timeZone);
			editor.commit();	
			UdpSend.send("FzP"+offset_h);
			save();
		}

	}
	
					
	/**
	 * Shorthand that also saves.
	 */
	public static void setLatLong(String locstr)
	{
		
		Home.setLatLong(locstr, true);
	}

	/**
	 * Each half is stored only if it splits into exactly two parts. "Leeds,UK|53.8,-1.55" stores
	 * city Leeds, country UK and the coordinates, and sends !FpP"53.8,-1.55" to the hub. Input
	 * without exactly one "|" changes nothing.
	 */
	public static void setLatLong(String locstr, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		
		if (p!=null)
		{
			// expected format: "city,country|lat,lon"
			Log.d(TAG, "setLatLong");
			String[] tokens = locstr.split("\\|");
			if (tokens.length==2)
			{
				String[] place = tokens[0].split(",");
				String[] coords = tokens[1].split(",");
				SharedPreferences.Editor editor = p.edit();
				if (place.length==2)
				{
					editor.putString("city",place[0].trim());
					editor.putString("country",place[1].trim());
				}
				
				if (coords.length==2)
				{
					editor.putString("lat", coords[0].trim());
					editor.putString("lon", coords[1].trim());
				}
				
				editor.commit();
	
				UdpSend.send(String.format("!FpP\"%s,%s\"",coords[0].trim(),coords[1].trim()));
				if (doSave)
				{
					save();
				}
			}
		}

	}

	/**
	 * Strips a device from events one event per second on a repeating timer. Each tick scans
	 * events, removes the device from the first event that references it, stores that event to the
	 * hub, saves, and stops scanning for that tick. The first tick that finds no reference builds
	 * the summary of affected names, which is only logged, and then cancels and clears the timer.
	 */
	public static void removeDeviceFromEventsB(Device device)
	{
		deviceToRemove = device;
		eventsAffected = new ArrayList<String>();
		if (eventsDeviceRemove_tmr==null)
		{
			eventsDeviceRemove_tmr = new Timer();
		}

		eventsDeviceRemove_tmr.schedule(new TimerTask()
		{
			@Override
			public void run()
			{

				Log.d(TAG,"removeDeviceFromEvents "+deviceToRemove.getName());
				boolean found = false;
				for (Event event:events)
				{
					for (Action ea:event.getActions())
					{
						if (ea.getDevice().getHwKey()==deviceToRemove.getHwKey())
						{
							found = true;
							eventsAffected.add(event.getName());
							event.removeDevice(deviceToRemove);
						}
					}
					if (found)
					{
						event.storeEvent();
						Home.save();
						break;
					}
				}

				if (!found)
				{
					if (eventsAffected.size()>0)
					{
						String events = "";
						for (String e:eventsAffected)
						{
							if (events.equals(""))
							{
								events = e;
							}
							else
							{
								events+=", "+e;
							}
						}

						String message = Home.getString(R.string.events_removed1)+events+Home.getString(R.string.events_removed2);
						
						Log.d(TAG,"removeDeviceFromEvents ended "+message);
					}
					eventsDeviceRemove_tmr.cancel();
					eventsDeviceRemove_tmr=null;
				}
			}
		},1000L,1000L);

	}
	
	/**
	 * Delegates to the zone screen; nothing happens while it is not open.
	 */
	public static void removeDeviceFromEvents(Device device)
	{
		if (zoneActivity!=null)
		{
			zoneActivity.removeDeviceFromEvents(device);
		}
	}
	
	/**
	 * The break straight after removing from zone.getDevices() ends the for-each before it can
	 * step over the modified list and throw ConcurrentModificationException. The method saves
	 * whenever the zone exists, even if no mood matched.
	 */
	public static void removeMood(int zoneId, int moodId) 
	{
		Zone zone = getZoneById(zoneId);
		
		if (zone!=null)
		{
			for (Device device:zone.getDevices())
			{
				if (device.isMood())
				{
					Mood mood = device.getMood();
					if (mood.getId()==moodId)
					{
						removeDeviceFromEvents(device);
						zone.getDevices().remove(device);
						zone.getMoods().remove(mood);
						break;
					}
				}
					
			}
			save();	
		}
		
	}

	/**
	 * Saves whenever the zone exists, whether or not a device with that id was found.
	 */
	public static void removeDevice(int zoneId, int deviceId) 
	{
		Zone zone = getZoneById(zoneId);

		if (zone!=null)
		{
			Device device = zone.getDeviceById(deviceId);
			
			zone.getDevices().remove(device);
				
			save();	
		}
	}

	public static void removeHeatingForZone(int zoneNumber) 
	{
		Zone zone = getZoneById(zoneNumber);

		if (zone!=null)
		{
			zone.removeHeating();
			save();
		}
	}

	/**
	 * With doSave each setter also saves, so the house file is written several times and
	 * setTimeZone also sends the offset to the hub. With false, only preferences change.
	 */
	public static void setDefaultLocation(boolean doSave)
	{
		Home.setCity(Home.getString(R.string.default_city),doSave);
		Home.setCountry(Home.getString(R.string.default_country),doSave);
		Home.setLat(Home.getString(R.string.default_latitude),doSave);
		Home.setLon(Home.getString(R.string.default_longitude),doSave);
		Home.setTimeZone(Home.getString(R.string.default_timezone),doSave);
		Home.setSSID("",doSave);
		if (doSave)
		{
			save();
		}
	}

	/**
	 * "profiles" is a required array of names.
	 */
	private static void loadProfiles(JSONObject json) throws JSONException
	{
		//get profile
		JSONArray jsonProfiles = json.getJSONArray("profiles");
		Home.profileNames = new ArrayList<String>(jsonProfiles.length());
		for (int j=0;j<jsonProfiles.length();j++)
		{
			String profileName = jsonProfiles.getString(j);
			profileNames.add(profileName);
		}
	}

	/**
	 * Optional array. An entry carrying holidayProfileEndDate sets the holiday date and is not
	 * turned into a Profile. If the array is absent, the previous profile list is kept.
	 */
	private static void loadHeatingProfiles(JSONObject json) throws JSONException
	{
		//get profiles
		JSONArray jsonProfiles = json.optJSONArray("heatingProfiles");
		if (jsonProfiles!=null)
		{
			Home.profiles = new ArrayList<Profile>(jsonProfiles.length());

			for (int j=0;j<jsonProfiles.length();j++)
			{
				JSONObject jsonProfile=jsonProfiles.getJSONObject(j);
				if (jsonProfile.optString("holidayProfileEndDate")!="")
				{
					holidayProfileEndDate =	jsonProfile.optString("holidayProfileEndDate");
				}
				else
				{
					Profile profile = new Profile(jsonProfile);
					profiles.add(profile);
				}
			}
		}
	}

	/**
	 * An entry with a non-empty "when" is built from cmd and active only; any other entry is built
	 * from its named fields. If the array is absent, the previous timer list is kept.
	 */
	private static void loadTimers(JSONObject json) throws JSONException
	{
		JSONArray jsonTimers = json.optJSONArray("timers");

		if (jsonTimers!=null)
		{
			Home.timers = new ArrayList<LTimer>(jsonTimers.length());
			for (int j=0; j<jsonTimers.length(); j++)
			{
				JSONObject jsonTimer = jsonTimers.getJSONObject(j);
				LTimer timer;
				String when = jsonTimer.optString("when");
				if (when!=null && !when.equals(""))
				{
					String command = jsonTimer.optString("cmd");
					boolean active = jsonTimer.optBoolean("active", true);
					timer = new LTimer(command, active);
				}
				else
				{
					timer = new LTimer(jsonTimer.optString("name"),
							jsonTimer.optString("event_name"),
							jsonTimer.optString("time"),
							jsonTimer.optString("start_date"),
							jsonTimer.optString("end_date"),
							jsonTimer.optString("cmd"),
							jsonTimer.optString("days"),
							jsonTimer.optString("months"),
							jsonTimer.optBoolean("active", true));
				}
				timers.add(timer);
			}
		}
	}
	
	/**
	 * In each action object the keys delay, setting1 and setting2 are options, and any other key
	 * is the device command with its integer setting. {"cmdKey":1,"delay":"00:00:10"} becomes
	 * Action("cmdKey",1,"00:00:10"). delay is reset after every action, so an action without the
	 * key gets 00:00:00.
	 */
	private static void loadEvents(JSONObject json) throws JSONException
	{		
		JSONArray jsonEvents = json.getJSONArray("events");

		setEvents(new ArrayList<Event>());
		// Get the action details out of jsonEvent
		String devCmd="";
		int setting=0;
		String delay = "00:00:00";	
		int setting1=0, setting2=0;
		// Get event
		for (int j=0;j<jsonEvents.length();j++)
		{
			JSONObject jsonEvent=jsonEvents.getJSONObject(j);

			String name = jsonEvent.getString("name");
			int id = jsonEvent.getInt("id");

			JSONArray jsonActions = jsonEvent.getJSONArray("actions");
			int actionSize = jsonActions.length();
			ArrayList<Action> actions = new ArrayList<Action>(actionSize);
			for (int k=0;k<actionSize;k++)
			{
				JSONObject jsonAction=jsonActions.getJSONObject(k);

				for (int l=0;l<jsonAction.names().length();l++)
				{
					String key = jsonAction.names().getString(l);

					if (key.equals("delay"))
					{
						delay = jsonAction.optString("delay","00:00:00");
					}
					else if (key.equals("setting1"))
					{
						setting1 = jsonAction.optInt("setting1",0);
					}
					else if (key.equals("setting2"))
					{
						setting2 = jsonAction.optInt("setting2",0);
					}
					else
					{
						devCmd=key;
						setting=jsonAction.getInt(key);
					}
				}

				Action a = new Action(devCmd,setting,delay);
				delay = "00:00:00";
				if (a.isColourLEDs())
				{
					a.setSetting1(setting1);
					a.setSetting2(setting2);
				}

				actions.add(a);
			}

			Event event = new Event(name,actions);
			event.setId(id);
			events.add(event);
		}
	}

	/**
	 * Creates zones, moods and devices that event actions refer to but the model lacks. A missing
	 * zone id 2 becomes "Zone3". Mood id 3 uses the zone-only constructor, other ids are named
	 * "Mood n+1", and id -1 is skipped. A device gets the dimmer or socket label plus id+1. zones
	 * must not be null.
	 */
	private static void updateZonesAndDevicesAfterLoadEvents()
	{
		for (Event event:events)
		{
			for (Action action:event.getActions())
			{
				// Create zones from info in the events and add devices
				int zoneId = action.getZoneId();

				if (zoneId!=-1)
				{
					Zone zone = Home.getZoneById(zoneId);
					if (zone==null)
					{
						zone = new Zone("Zone"+(zoneId+1),zoneId);
						zones.add(zone);
					}
					
					if (zone==null)
						continue;

					Device device = action.getDevice(); // could be a mood so device and deviceId could be -1
					
					if (device==null)
					{
						if (action.isMood())
						{
							int moodId = action.getMoodId(); // could be -1 for all mood
							if (moodId==-1)
								continue;

							Mood mood;
							if (moodId==3)
								mood = new Mood(zone);
							else
								mood = new Mood(moodId, "Mood "+(moodId+1), zone);
							
							if (mood!=null)
							{
								zone.moods.add(mood);
								
								device = new Device(mood);
							}
						}
						else
						{
							int deviceId = action.getDeviceId();
							if (deviceId==-1) continue; // skip actions without a device id
							String deviceName;

							if (action.getDeviceType().equals("light-dimmer"))
								deviceName = getString(R.string.dimmer)+(deviceId+1);
							else
								deviceName = getString(R.string.socket)+(deviceId+1);
							
							device = new Device(deviceName,deviceId, action.getDeviceType(),true,zone);
						}
						
						if (device!=null)
						{
							zone.devices.add(device);
						}
					}
				}
			}
		}
	}

	/**
	 * Each zone needs name, id and devices. If Zone.updateDevicesAndMoods reports a change for any
	 * zone, one save runs after every zone is loaded.
	 */
	private static void loadZones(JSONObject json) throws JSONException
	{
		JSONArray jsonZones = json.getJSONArray("zones");
		Home.zones = new ArrayList<Zone>();
		boolean doSave = false;
		for (int j=0;j<jsonZones.length();j++)
		{
			JSONObject jsonZone=jsonZones.getJSONObject(j);
			String name = jsonZone.getString("name");
			int id = jsonZone.getInt("id");
			JSONArray jsonDevices = jsonZone.getJSONArray("devices");
			ArrayList<Device> devices = loadZoneDevices(jsonDevices);
			JSONArray jsonMoods = jsonZone.optJSONArray("moods");
			ArrayList<Mood> moods = loadZoneMoods(jsonMoods);
			Zone zone = new Zone(name,id, devices, moods);
			
			if(zone.updateDevicesAndMoods())
			{
				doSave = true;
			}
			
			zones.add(zone);
		}
		
		if(doSave)
		{
			save();
		}
	}
	
	/**
	 * Parses a hub key into zone and device. "!R2D3F1" drops "!", takes "2D3" before "F" and looks
	 * in zone id 1 for non-mood device id 2. With "H" after "D", the zone's first radiator is
	 * returned. Without "D", "R2FmP3" reads the mood number two characters after "m" (3, so id 2),
	 * and any "a" in the key means the zone's all-off mood. Returns null when nothing matches, and
	 * the key must not be empty.
	 */
	public static Device getDeviceByHwKey(String hwKey)
	{
		
		// parse the key string and find the zone and device number/mood and find matching names in the zones
		if (hwKey.charAt(0)=='!')
		{
			hwKey = hwKey.substring(1);
		}
		
		int pos = hwKey.indexOf("F");	
		String device = "";
		if (pos!=-1)
		{
			device = hwKey.substring(1,pos);
		}
		else
		{
			device = hwKey.substring(1);
		}
		
		Device d=null;
		
		if (device.length()<1) return null;
		
		device = device.toUpperCase();
		pos = device.indexOf("D");
		if (pos!=-1)
		{
			String deviceNo = device.substring(pos+1);
			device = device.substring(0,pos);
			int zone_no=Integer.parseInt(device);
			zone_no--; // adjust for count from zero
			int device_no=-1;
			if (!deviceNo.equals("H"))
			{
				device_no = Integer.parseInt(deviceNo);
				device_no--;
			}

			for (Zone zone:zones)
			{
				if (zone.getId()==zone_no)
				{
					// look for the device
					for (Device dx:zone.devices)
					{
						if (dx.isMood()) continue;
						if (device_no==-1)
						{
							if (dx.isRadiator())
							{
								d=dx;
								break;
							}
						}
						else if (dx.getId()==device_no)
						{
							d=dx;
							break;
						}
					}
					if (d!=null) break;
				}
			}
		}
		else
		{
			int mood_no = -1;
			boolean isAll=false;

			pos = hwKey.indexOf("m");
			
			String mood="";
			if (pos!=-1)
			{
				mood = hwKey.substring(pos+2);
				mood_no=Integer.parseInt(mood);
				mood_no--; // adjust for count from zero
			}
			else if (hwKey.indexOf("a")!=-1)
			{
				isAll=true;
			}
			
			if (mood_no!=-1 || isAll)
			{
				int zone_no=Integer.parseInt(device);
				zone_no--;

				for (Zone zone:zones)
				{
					if (zone.getId()==zone_no)
					{
						// look for the mood
						for (Device dx:zone.devices)
						{
							if (!dx.isMood()) continue;
							Mood m = dx.getMood();
							if (isAll && m.isAllOff())
							{
								d=dx;
								break;
							} 
							else if (m.getId()==mood_no)
							{
								d=dx;
								break;
							}
						}
						if (d!=null) break;
					}
				}
			}
		}
		
		return d;
	
	}
	

	/**
	 * id, name and listingPosition are required. allOff and paired are optional integers, where
	 * any nonzero value sets the flag.
	 */
	private static ArrayList<Mood> loadZoneMoods(JSONArray jsonMoods) throws JSONException
	{
		ArrayList<Mood> moods = new ArrayList<Mood>(jsonMoods.length());
		for (int k=0;k<jsonMoods.length();k++)
		{
			JSONObject jsonMood=jsonMoods.getJSONObject(k);
			int moodId = jsonMood.getInt("id");
			String moodName = jsonMood.getString("name");
			int listingPosition = jsonMood.getInt("listingPosition");
			
			Mood mood = new Mood(moodId, moodName, listingPosition);
			
			int allOff=jsonMood.optInt("allOff");
			int paired=jsonMood.optInt("paired");

			if (allOff!=0)
			{
				mood.setAllOff(true);
			}

			if (paired!=0)
			{
				mood.setPaired(true);
			}

			moods.add(mood);
		}
		return moods;
	}
	
	
	/**
	 * id, name, type, assumedState and lastOnState are required; isPaired, locked and fullyLocked
	 * default to false.
	 */
	private static ArrayList<Device> loadZoneDevices(JSONArray jsonDevices) throws JSONException
	{
		ArrayList<Device> devices = new ArrayList<Device>(jsonDevices.length());
		for (int k=0;k<jsonDevices.length();k++)
		{
			JSONObject jsonDevice=jsonDevices.getJSONObject(k);
			int id = jsonDevice.getInt("id");
			String name = jsonDevice.getString("name");
			String type = jsonDevice.getString("type");
			int assumedState = jsonDevice.getInt("assumedState");
			int lastOnState = jsonDevice.getInt("lastOnState");
			boolean isPaired = jsonDevice.optBoolean("isPaired",false);
			Device device = new Device(name, id, type, assumedState, lastOnState, isPaired);
			devices.add(device);
			device.locked=jsonDevice.optBoolean("locked",false);
			device.fullyLocked=jsonDevice.optBoolean("fullyLocked",false);
		}
		return devices;
	}
	
	/**
	 * A duplicate name shows message4 and returns false without saving. The arrive and leave names
	 * get the reserved ids 0 and 1. Any other event gets one more than the highest id present,
	 * counting from at least 2, so with ids 0, 1 and 5 it gets 6.
	 */
	public static boolean addEventNamed(String name)
	{
		boolean result = false;
		boolean found=false;
		for (Event event:events)
		{
			if (event.getName().equals(name))
			{
				found = true;
				break;
			}
		}
			
		if (found)
		{
			userMessage(R.string.message4);
		}
		else
		{
			Event e = new Event(name);
			events.add(e);
			e = events.get(events.size()-1);
			if (name.equals(Home.getString(R.string.arrive_home)))
			{
				e.setId(0);
			}
			else if (name.equals(Home.getString(R.string.leave_home)))
			{
				e.setId(1);
			}
			else
			{
				int maxId=2;
				for (Event x:events)
				{
					if (x.getId()>maxId)
					{
						maxId=x.getId();
					}
				}
				maxId++;
				e.setId(maxId);
			}
			result = true;
			save();
		}
		return result;
	}

	/**
	 * Counts events and timers together. For example 20 events and 12 timers make 32, which is
	 * refused.
	 */
	public static boolean checkTimerEventLimit()
	{
		int num =0;
		
		if (events!=null)
		{
			num+=events.size();
		}
		if (timers!=null)
		{
			num+=timers.size();
		}
		return (num<32);
	}

	/**
	 * An event with the same name is removed first through removeEvent. That sends a hub deletion
	 * and starts a chain that drops timers naming that event. It also refuses ids 0 and 1, in
	 * which case the old event stays beside the new one.
	 */
	public static boolean addEvent(Event _event)
	{
		boolean result = false;
		String eventName = _event.getName();
		for (Event event:events)
		{
			if (event.getName().equals(eventName))
			{
				removeEvent(event);
				break;
			}
		}
		events.add(_event);
		result = true;
		save();
		return result;
	}
	
	/**
	 * The timer's command is sent to the hub before it is stored and saved.
	 */
	public static boolean addTimer(LTimer timer)
	{
		if (timers==null)	{		timers=new ArrayList<LTimer>();	}
		
		UdpSend.send(timer.getCommand());
		
		boolean result = timers.add(timer);
		if (result)	{		save();	}
		
		return result;
	}
	
	/**
	 * Sends the hub deletion by timer name even if the list is null; the local removal and save
	 * need the list.
	 */
	public static void deleteTimer(LTimer timer)
	{
		Log.d(TAG, "deleteTimer");
		UdpSend.send(String.format("!FxP\"%s\"|Deleting Timer", timer.name));
		
		if (timers!=null)
		{
			timers.remove(timer);
			save();
		}
	}

	public static boolean addProfile(Profile _profile)
	{
		boolean result = false;
		if (profiles==null)
		{
			profiles = new ArrayList<Profile>();
		}
		if (profiles==null)
		{
			return result;
		}
		profiles.add(_profile);
		result=true;
		save();
		return result;
	}

	public static void deleteProfile(Profile profile)
	{
		if (profiles!=null)
		{
			profiles.remove(profile);
			save();
		}
	}
	
	public static ArrayList<Profile> getProfileList()
	{
		return profiles;
	}

	/**
	 * Filters by type and zone and sorts by start time, then orders the day from 06:00. Starts 22,
	 * 6.5, 1 and 8 give after6 [6.5, 8, 22] and before6 [1], returned as [6.5, 8, 22, 1]. Only
	 * starts below 24 can be picked, ties keep the earlier profile, and profiles must be loaded.
	 */
	public static ArrayList<Profile> getProfileListByType(int type, int zoneId)
	{
		Log.d(TAG,String.format("getProfileListByType type=%d, zoneId=%d",type, zoneId));
		
		ArrayList<Profile> al = new ArrayList<Profile>();

		for (Profile p:profiles)
		{
			if (p.getType()==type && p.getZoneId()==zoneId)
			{
				al.add(p);
			}
		}
		
		if (al.size()>1)
		{
			ArrayList<Profile> before6 = new ArrayList<Profile>();
			ArrayList<Profile> after6 = new ArrayList<Profile>();
			Profile nextProfile = null;
			do
			{
				nextProfile=null;
				double startTime = 24;
				for (Profile p:al)
				{
					double thisStart= p.getStartTime();
					if (thisStart<startTime)
					{
						nextProfile=p;
						startTime=thisStart;
					}
				}
				if (nextProfile!=null)
				{
					if (startTime<6)
					{
						before6.add(nextProfile);
					}
					else
					{
						after6.add(nextProfile);
					}
					al.remove(nextProfile);
				}
			} while (al.size()>0 && nextProfile!=null);
			
			al = new ArrayList<Profile>();
			for (Profile p:after6)
			{
				al.add(p);
			}
			for (Profile p:before6)
			{
				al.add(p);
			}
		}
		
		return al;
	}
	
	/**
	 * Saved as an extra entry in the heating profile array by heatingProfilesToJsonObject.
	 */
	public static void setHolidayEndDate(String d)
	{
		holidayProfileEndDate = d;
		save();
	}
	
	public static String getHolidayEndDate()
	{
		return holidayProfileEndDate;
	}

	public static Event getEventById(int _id)
	{
		Event result = null;
		for (Event event:events)
		{
			if (event.getId()==_id)
			{
				result = event;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Each entry is the zone name, a space and the device name, in list order.
	 */
	public static List<String> extractDeviceNames(List<Device> devices)
	{
		List<String> list = new ArrayList<String>(devices.size());
		for (int i=0;i<devices.size();i++)
		{
			Device d = devices.get(i);
			list.add(d.getZoneName()+" "+d.getName());
		}
		return list;
	}

	/**
	 * Config values go into preferences, and a missing key falls back to the value already stored.
	 * Credentials then come from preferences, users and address from the root, then zones before
	 * timers, events and profiles. "key", "config" and "unitPricing" are required. Fields are
	 * assigned one after another, so a JSONException part way leaves the earlier parts applied.
	 */
	public static void populateFromJson(String jsonString) throws JSONException
	{
		masterJsonObject = new JSONObject(jsonString);
		
		JSONObject config = masterJsonObject.getJSONObject("config");
		Home.key = masterJsonObject.getString("key");
		
		Home.hubSerial = config.optString("hubSerial", Home.getHubSerial());
		Home.ver = config.optInt("version", 0);
		
		Home.setName(config.optString("name", Home.getName()),false);
		JSONObject unitPricingJsonObject = config.getJSONObject("unitPricing");
		Home.setElecRate((float) unitPricingJsonObject.optDouble("elec", Home.getElecRate()),false);
		Home.setGasRate((float) unitPricingJsonObject.optDouble("gas", Home.getGasRate()),false);
		Home.setImpKwh(unitPricingJsonObject.optInt("impkwh", Home.getImpKwh()), false);
		Home.setSSID(config.optString("ssid",Home.getSSID()),false);
		Home.setCity(config.optString("city", Home.getCity()),false);
		Home.setCountry(config.optString("country", Home.getCountry()),false);
		Home.setLat(config.optString("lat", Home.getLat()),false);
		Home.setLon(config.optString("lon", Home.getLon()),false);
		Home.setTimeZone(config.optString("timezone", Home.getTimeZone()),false);
		
		Home.populateUsernamePw();
		Home.populateUsers();
		Home.populateAddress();
		

		Home.loadZones(config);

		Home.loadTimers(config);
		Home.loadEvents(config);
		Home.loadProfiles(config);
		Home.loadHeatingProfiles(config);
		
	}
	
	

	/**
	 * A parse error is shown as a dialog. The credential flag and pushRequired are refreshed even
	 * when parsing failed.
	 */
	public static void load()
	{
		Log.d(TAG, "load");
		
		try
		{
			populateFromJson(Home.getConfigJSONString());
		}
		catch (JSONException e)
		{
			Log.d(TAG,e.toString());
			if (context!=null)
			{
				Home.showError(R.string.error, R.string.message5, context);
			}
		}
		
		houseConfigured = checkRemoteConnect();
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			pushRequired=p.getBoolean("pushRequired", false);
		}

	}

	/**
	 * Does nothing without a context or an email. With no accounts file, one account is built from
	 * the current house and written. An existing file is parsed whole, and an empty file leaves
	 * the list empty. Read errors show message7 and throw.
	 */
	public static void loadAccounts()
	{
		Log.d(TAG,"loadAccounts");
		// read the accounts file and populate the accounts array
		if (context==null)
			return;

		if (getEmail().equals(""))
		{
			return;
		}
		
		try
		{

			InputStream is = null;

			try
			{
				is = context.openFileInput(ACCOUNTS_FILE_NAME);
			}
			catch (FileNotFoundException e)
			{
			}
			
			JSONArray jsonArray = new JSONArray();
			accounts = new ArrayList<Account>();
			try
			{
				if (is == null)
				{
					Account a = addAccount();
					if (a!=null)
					{
						jsonArray.put(a.toJSON());
						OutputStream os;
					    os = context.openFileOutput(ACCOUNTS_FILE_NAME,0);
						os.write(jsonArray.toString().getBytes());
						os.close();
					}
				}
				else
				{
					// already exists
					int size = is.available();
					if (size>0)
					{
						byte[] buffer = new byte[size];
						is.read(buffer);
						is.close();
						String sa = new String(buffer);
						jsonArray = new JSONArray(sa);
						
						for (int i=0;i<jsonArray.length();i++)
						{
							JSONObject o = jsonArray.getJSONObject(i);
							Account a = new Account(o);
							accounts.add(a);
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Home.userMessage(R.string.message7);
				throw new RuntimeException(e);
			}
		} 
		catch (JSONException e)
		{
			Log.d(TAG,e.toString());
			if (context!=null)
			{
				Home.showError(R.string.error, R.string.message5, context);
			}
		}
	}
	
	/**
	 * Returns null when there is no email or the email already has an account. Otherwise it stores
	 * the current email, password and house.json text as a new account and writes accounts.json.
	 */
	public static Account addAccount()
	{
		if (accounts==null) accounts = new ArrayList<Account>();
		
		if (getEmail().equals("")) return null;
		
		// only create a new account if it doesn't already exist
		if (accounts.size()>0)
		{
			for (Account _a:accounts)
			{
				if (_a.getEmail().equals(Home.getEmail()))
				{
					return null;
				}
			}
		}
		Account a = new Account(Home.getEmail(),Home.getPassword(),Home.getConfigJSONString());
		accounts.add(a);
		//write out all the accounts
		saveAccounts();
		
		
		
		return a;
	}
	
	/**
	 * Matches on email. The break after the removal also ends the for-each before it steps over
	 * the modified list.
	 */
	public static void deleteAccount(Account account)
	{
		// delete an account and switch to the first remaining one if it was the active account
		if (accounts==null)
			return;

		Log.d(TAG,"Home.deleteAccount "+Home.account+ " accounts.size before deletion " + accounts.size());

		for (Account a:accounts)
		{
			if (a.getEmail().equals(account.getEmail()))
			{
				accounts.remove(a);
				saveAccounts();

				if (account.getEmail().equals(Home.getEmail()) && !accounts.isEmpty())
				{
					// When the active account is removed, switches to the first remaining one.
					// With none left, the home in use stays.
					switchAccount(accounts.get(0));
				}
				break;
			}
		}
		
		Log.d(TAG,"Home.deleteAccount "+Home.account+ " accounts.size after deletion " + accounts.size());
	}
	
	public static ArrayList<Account> getAccounts()
	{
		if (accounts==null)
		{
			accounts = new ArrayList<Account>();
		}
		return accounts;
	}

	private static boolean checkRemoteConnect()
	{
		return (RemoteSettings.haveCredentials());
	}
	
	/**
	 * Prefers the private house.json. If it is missing, the bundled asset of the same name is read
	 * and copied into private storage. Returns "" without a context, which populateFromJson
	 * rejects. An empty file shows message6 and throws.
	 */
	public static String getConfigJSONString()
	{
		if (context==null)
		{
			Log.d(TAG,"getConfigJSONString context null");
			return "";
		}
		
	    String sa = null;

	    InputStream is = null;
	    boolean saveit = false;
	    byte[] buffer;
		try
		{
			is = context.openFileInput(JSON_FILE_NAME);
		} 
		catch (FileNotFoundException e)
		{
			saveit = true;
		}
		
		try
		{
			if (is == null)
			{
				// fall back to the bundled default configuration
				is = context.getAssets().open(JSON_FILE_NAME);
			}

			int size = is.available();
			if (size>0)
			{
				buffer = new byte[size];
				is.read(buffer);
				is.close();
				if (saveit)
				{
				    OutputStream os = context.openFileOutput(JSON_FILE_NAME,0);
					os.write(buffer);
					os.close();
				}
			}
			else
			{
				Home.userMessage(R.string.message6);
				throw new RuntimeException("Empty configuration file");
			}

	    } 
		catch (IOException e)
		{
			e.printStackTrace();
			Home.userMessage(R.string.message7);
			throw new RuntimeException(e);
		}
	    
        sa = new String(buffer);
		
	    return sa;
	}

	/**
	 * Synchronized so that concurrent timer tasks do not interleave rebuilding the shared
	 * masterJsonObject. The builders need users, address and zones to be loaded. The account copy
	 * is updated only in memory; accounts.json is written by saveAccounts. Serialising timers can
	 * drop invalid ones and send their deletion to the hub.
	 */
	public synchronized static void save()
	{
   		 // save the JSON file
		Log.d(TAG, "save");

		if (context==null)
		{
			Log.d(TAG,"save context null");
			return;
		}
 	    
		masterJsonObject = new JSONObject();
		 try
		 {

			 addConfigToMasterJSON();
			 addAddressToMasterJSON();
			 addUsersToMasterJSON();
			

			 String settings=masterJsonObject.toString();
			 
			 // check if this is associated with a known account and if so update the settings
			 if (accounts!=null)
			 {
				 for (Account a:accounts)
				 {
					 if (a.getEmail().equals(Home.getEmail()))
					 {
						 a.setSettings(settings);
					 }
				 }
			 }
			 
			 OutputStream os = context.openFileOutput(JSON_FILE_NAME,0);
			os.write(settings.getBytes());
			
			os.close();
		}
		 catch (JSONException e)
		{
			Home.userMessage(R.string.message8);
			throw new RuntimeException(e);
		} 
		 catch (FileNotFoundException e)
			{
				Home.userMessage(R.string.message8);
				throw new RuntimeException(e);
			}
		 catch (IOException e)
			{
				Home.userMessage(R.string.message8);
				throw new RuntimeException(e);
			}
	}

	/**
	 * Builds the same JSON as save(), replacing masterJsonObject, but stores it in the given
	 * account together with the current credentials. accounts.json is written only when save is
	 * true.
	 */
	public synchronized static void saveAccount(Account account, boolean save)
	{
   		 // store the current settings in the given account
		Log.d(TAG, "saveAccount");
		
		masterJsonObject = new JSONObject();
		 try
		 {

			 addConfigToMasterJSON();
			 addAddressToMasterJSON();
			 addUsersToMasterJSON();
			

			 String settings=masterJsonObject.toString();
			 
			 account.setEmail(Home.getEmail());
			 account.setPassword(Home.getPassword());
			 account.setSettings(settings);
			 
			}
		 catch (JSONException e)
		{
			Home.userMessage(R.string.message8);
			throw new RuntimeException(e);
		} 
		 if (save)
		 {
			 saveAccounts();
		 }
	}

	/**
	 * If accounts was never loaded, addAccount seeds the list and itself calls back here once the
	 * list exists. An empty list writes nothing, so an existing accounts.json is kept.
	 */
	public synchronized static void saveAccounts()
	{
   		 // save the accounts file
		Log.d(TAG, "saveAccounts");

		if (context==null)
		{
			Log.d(TAG,"saveAccounts context null");
			return;
		}
 	    
		 JSONArray ja = new JSONArray();

		 try
		 {

			 if (accounts==null)
			 {
				 accounts = new ArrayList<Account>();
				 addAccount();
			 }
			 if (accounts.size()!=0)
			 {
				 for (Account a:accounts)
				 {
					 ja.put(a.toJSON());
				 }
				 
				 OutputStream os = context.openFileOutput(ACCOUNTS_FILE_NAME,0);
				 os.write(ja.toString().getBytes());
				 os.close();
			 }

		}
		 catch (JSONException e)
		{
			Home.userMessage(R.string.message8);
			throw new RuntimeException(e);
		} 
		 catch (FileNotFoundException e)
			{
				Home.userMessage(R.string.message8);
				throw new RuntimeException(e);
			}
		 catch (IOException e)
			{
				Home.userMessage(R.string.message8);
				throw new RuntimeException(e);
			}
	}

	/**
	 * Updates both the field and the stored preference, so the flag survives a reload.
	 */
	private static void setPushRequired(boolean b)
	{
		pushRequired=b;
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("pushRequired",b);
			editor.commit();
		}
	}

	/**
	 * Needs users to be loaded; it iterates the list without a null check.
	 */
	private static void addUsersToMasterJSON() throws JSONException
	{
		JSONArray newUsers = new JSONArray();
		for (String u:users)
		{
			newUsers.put(u);
		}
		masterJsonObject.put("users", newUsers);
	}

	/**
	 * Needs address and its geoLocation to be loaded.
	 */
	private static void addAddressToMasterJSON() throws JSONException
	{
		JSONObject newAddress = new JSONObject();
		newAddress.put("line1",address.line1);
		newAddress.put("line2",address.line2);
		newAddress.put("city",address.city);
		newAddress.put("postcode",address.postcode);
		newAddress.put("country",address.country);
		JSONObject geoLocation = new JSONObject();
		geoLocation.put("lon", address.geoLocation.lon);
		geoLocation.put("lat", address.geoLocation.lat);
		newAddress.put("geoLocation", geoLocation);
		masterJsonObject.put("address", newAddress);
	}

	/**
	 * Only "key" sits at the root; everything else goes under "config". Settings are read back
	 * through the preference getters, so preferences are the source for these values. "version" is
	 * always the VERSION constant.
	 */
	private static void addConfigToMasterJSON() throws JSONException
	{
		JSONObject newJsonObject = new JSONObject();
			
		masterJsonObject.put("key",key);
		
		profilesToJsonObject(newJsonObject);
		heatingProfilesToJsonObject(newJsonObject);
		zonesToJsonObject(newJsonObject);
		eventsToJsonObject(newJsonObject);
		timersToJsonObject(newJsonObject);

		JSONObject unitPricingObject = new JSONObject();
		unitPricingObject.put("elec",getElecRate());
		unitPricingObject.put("gas",getGasRate());
		unitPricingObject.put("impkwh",getImpKwh());
		newJsonObject.put("unitPricing", unitPricingObject);
		newJsonObject.put("hubSerial", hubSerial);
		newJsonObject.put("activeProfile", activeProfile);
		newJsonObject.put("name", Home.getName());
		newJsonObject.put("version", VERSION);
		newJsonObject.put("ssid",Home.getSSID());
		newJsonObject.put("city", Home.getCity());
		newJsonObject.put("country", Home.getCountry());
		newJsonObject.put("lat", Home.getLat());
		newJsonObject.put("lon", Home.getLon());
		newJsonObject.put("timezone", Home.getTimeZone());
			
		masterJsonObject.put("config", newJsonObject);
	}
	
	private static void profilesToJsonObject(JSONObject newJsonObject) throws JSONException
	{
		JSONArray profileArray = new JSONArray();
		if (Home.profileNames!=null)
		{
			for (String profile:Home.profileNames)
			{
				profileArray.put(profile);
			}
		}
		newJsonObject.put("profiles", profileArray);
	}
	
	/**
	 * The holiday end date is appended as a single-key entry that loadHeatingProfiles recognises.
	 * It is written only while the profile list exists.
	 */
	private static void heatingProfilesToJsonObject(JSONObject newJsonObject) throws JSONException
	{
		JSONArray profileArray = new JSONArray();
		if (Home.profiles!=null)
		{
			for (Profile profile:profiles)
			{
				JSONObject jsonProfile = profile.toJSON();
				profileArray.put(jsonProfile);
			}
			if (!holidayProfileEndDate.equals(""))
			{
				JSONObject jsonProfile= new JSONObject();
				jsonProfile.put("holidayProfileEndDate",holidayProfileEndDate);
				profileArray.put(jsonProfile);
			}
		}
		newJsonObject.put("heatingProfiles", profileArray);
	}

	/**
	 * Timers without a name are dropped without any hub message. Null cmd and event_name become
	 * "", and a timer with both empty gets a hub deletion and is dropped. Removals wait until the
	 * loop ends, because removing from the list inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	private static void timersToJsonObject(JSONObject newJsonObject) throws JSONException
	{
		JSONArray timersArray = new JSONArray();
		if (Home.timers!=null)
		{
			ArrayList<LTimer> toBeRemoved=new ArrayList<LTimer>();
			for (LTimer timer:timers)
			{
				boolean remove=false;
				if (timer.name==null)
				{
					toBeRemoved.add(timer);
					continue;
				}
				else if (timer.name.equals(""))
				{
					toBeRemoved.add(timer);
					continue;
				}
				if (timer.cmd==null)
				{
					timer.cmd="";
				}
				if (timer.event_name==null)
				{
					timer.event_name="";
				}
				
					
				if (timer.cmd.equals("") && timer.event_name.equals(""))
				{
					remove=true;
				}
				else if (timer.cmd.equals(""))
				{
					if (events!=null)
					{
						for (Event e:events)
						{
							if (e.getName().equals(timer.event_name))
							{
								// event is still present
							}
						}
					}
				}
				
				if (remove)
				{
					UdpSend.send(String.format("!FxP\"%s\"|Deleting timer", timer.name));
					toBeRemoved.add(timer);
				}
				else
				{
					JSONObject timerObject = timer.toJSON();
					timersArray.put(timerObject);
				}
			}
			
			// remove the timers flagged for deletion
			while (toBeRemoved.size()>0)
			{
				LTimer timer = toBeRemoved.get(0);
				timers.remove(timer);
				toBeRemoved.remove(timer);
			}
		}
		newJsonObject.put("timers", timersArray);
	}
	
	/**
	 * zones must not be null here.
	 */
	private static void zonesToJsonObject(JSONObject newJsonObject) throws JSONException
	{
		JSONArray zoneArray = new JSONArray();
		for (Zone zone:zones)
		{
			JSONObject jsonZone = zone.toJSON();
			zoneArray.put(jsonZone);
		}
		newJsonObject.put("zones", zoneArray);		
	}

	private static void eventsToJsonObject(JSONObject newJsonObject) throws JSONException
	{
		JSONArray eventArray = new JSONArray();
		if (events!=null)
		{
			for (Event event:events)
			{
				JSONObject jsonEvent = event.toJSON();
				eventArray.put(jsonEvent);
			}
		}
		newJsonObject.put("events", eventArray);		
	}

	public static void actionsUpdated()
	{
		save();
	}
	
	/**
	 * The first timer creates the event's list. Later timers are copied into the existing first
	 * entry rather than added. Returns false when no event has that name.
	 */
	public static boolean setTimerForEvent(String eventName, LTimer timer)
	{
		boolean result=false;
		Event event = Home.getEventNamed(eventName);

		if (event!=null)
		{
			if (event.timers==null)
			{
				event.timers=new ArrayList<LTimer>();
				event.timers.add(timer);
			}
			else
			{
				event.timers.get(0).copy(timer);
			}
			save();
			result=true;
		}
		return result;
	}
	
	/**
	 * An unknown zone name gives a new empty list.
	 */
	public static ArrayList<Device> getDevicesForZone(String zoneName)
	{
		Zone z = Home.getZoneNamed(zoneName);
		if (z==null)
		{
			return new ArrayList<Device>();
		}
		return z.getDevices();
	}

	/**
	 * Looks the device up again by its zone's name and its own name, and renames the model's
	 * device found that way. Any failed lookup returns false without saving.
	 */
	public static boolean renameDevice(Device device, String newName)
	{
		boolean result= false;
		
		if (device!=null)
		{
			if (device.getZone()!=null)
			{
				Zone z = Home.getZoneNamed(device.getZone().getName());
				if (z!=null)
				{
					Device d = z.getDeviceNamed(device.getName());
					if (d!=null)
					{
						d.setName(newName);
						save();
						result=true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The break leaves only the inner loop. When several zones hold that name, the device from the
	 * last such zone is returned.
	 */
	public static Device getDeviceNamed(String _deviceName)
	{
		Device d = null;
		for (Zone z:Home.zones)
		{
			for (Device _d:z.devices)
			{
				if (_d.getName().equals(_deviceName))
				{
					d=_d;
					break;
				}
			}
		}
		return d;
	}
	
	public static Zone getZoneNamed(String zoneName)
	{
		Zone zone = null;
		if (zones!=null)
		{
			for (Zone z:zones)
			{
				if (z.name.equals(zoneName))
				{
					zone=z;
					break;
				}
			}
		}
		return zone;
	}
	
	public static ArrayList<String> getZoneNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		if (zones!=null)
		{
			for (Zone z:zones)
			{
				list.add(z.name);
			}
		}
		return list;
	}

	public static ArrayList<String> getDeviceNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (Zone z:zones)
		{
			for (Device d:z.devices)
			{
				list.add(d.getName());
			}
		}
		return list;
	}

	public static ArrayList<String> getEventNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		if (Home.getEvents()!=null)
		{
			for (Event e:Home.getEvents())
			{
				list.add(e.getName());
			}
		}
		return list;
	}

	public static Event getEventNamed(String eventName)
	{
		Event e = null;
		if (Home.events!=null)
		{
			for (Event _e:Home.events)
			{
				if (_e.getName().equals(eventName))
				{
					e=_e;
					break;
				}
			}
		}
		return e;
	}
	
	public static void setActiveProfile(String profile)
	{
		activeProfile = profile;
	}
	
	public static String getActiveProfile()
	{
		return activeProfile;
	}

	public static ArrayList<String> getProfileNames()
	{
		return profileNames;
	}
	
	/**
	 * c must be the LightWaveRFActivity, because getMainActivity() is dereferenced at once.
	 * Setting updatesCalled stops the following incActivityCount from loading the house again.
	 */
	public static void startUpdates(Context c)
	{
		Home.context = c;
		Zone.initFromContext(c);
		Constants.init(c);

		errors = new ArrayList<String>();
		Home.getMainActivity().startListener();

		Home.load();
		loadAccounts();
		updatesCalled=true;
	}
	

	/**
	 * Null until startUpdates or a reload in incActivityCount creates it; addError needs it.
	 */
	private static ArrayList<String> errors;
	
	public static void addError(String errorMessage)
	{
		Log.d(TAG, "addError "+errorMessage);
		errors.add(errorMessage);
		// Only the newest MAX_ERRORS entries are kept: the oldest is trimmed.
		while (errors.size()>MAX_ERRORS)
		{
			errors.remove(0);
		}
	}
	
	/**
	 * Newest first, each as "type|name|message". With errors e1 to e4 the result is info(e4)
	 * through info(e1), and missing parts appear as the text null.
	 */
	public static String[] getActionErrors()
	{
		int num = Math.min(errors.size(), MAX_ERRORS);
		String actionErrors[] = new String[num];
		for (int i=0;i<num;i++)
		{
			if ((errors.size()-1-i)<0)
				break;
			
			String[] elements = Home.getErrorInfo(errors.size()-1-i);
			actionErrors[i]=elements[0]+"|"+elements[1]+"|"+elements[2];
		}
		return actionErrors;
	}
	
	/**
	 * Yields null when the list is empty.
	 */
	public static String[] getLastErrorInfo()
	{
		return Home.getErrorInfo(errors.size()-1);
	}
	
	/**
	 * An entry is a command and a message joined by the separator character. "!R" commands resolve
	 * through getDeviceByHwKey to a device, mood or all-off entry, and a "DhF" command is reported
	 * as heating. For other commands the name is the first quoted part and the type comes from the
	 * three-character prefix: !FqP"Evening" followed by the separator and text gives ["run event",
	 * "Evening", text]. Returns null for a bad index.
	 */
	public static String[] getErrorInfo(int i)
	{
		String[] elements=null;
		if (errors!=null && i>=0 && i<errors.size())
		{
			String errorMessage = errors.get(i);
			if (errorMessage!=null)
			{
				elements = new String[3];
				String[] parts = errorMessage.split("\u00a7");
				if (parts.length>1)
				{
					String id = parts[0].substring(0, 3);
					elements[2] = parts[1];
					if (id.substring(0, 2).equals("!R"))
					{
						parts = parts[0].split("\\|");
						if (parts.length>0)
						{
							if (parts[0].length()>9 && parts[0].substring(0, 9).equals("!ReD1F*kP"))
							{
								elements[0]="set imp";
							}
							else if (parts[0].indexOf("DhF")!=-1)
							{
								elements[0]="heating";
								elements[1]="Heating Control";
								elements[2]="No heating software on WifiLink";
							}
							else
							{
							
							
								Device d = Home.getDeviceByHwKey(parts[0]);
								
								if (d!=null)
								{
									if (d.isMood())
									{
										Mood m = d.getMood();
										
										if (m.isAllOff())
										{
											elements[0]="alloff";
										}
										else
										{
											if (parts[0].indexOf("m")!=-1)
											{
												elements[0]="mood";
												int j = parts[0].length()-1;
												char c = parts[0].charAt(j);
												elements[1] = String.format("%s", c);
											}
										}
									}
									else
									{
										elements[0]="device";
										elements[1]=d.getName();
									}
									
								}
							}
						}
					}
					else
					{
						parts = errorMessage.split("\"");
						if (parts.length>1)
						{
							elements[1] = parts[1];
						}
						if (id.equals("!Fe"))
						{
							elements[0]="create event";
						}
						else if (id.equals("!Fq"))
						{
							elements[0]="run event";
						}
						else if (id.equals("!Fi"))
						{
							elements[0]="timer";
						}
					}
				}
			}
		}
		return elements;
	}
	
	
	/**
	 * Needs email, password and serial all non-empty. The serial must also split into exactly six
	 * groups, on "-" if it contains one and otherwise on ":", so "aa:bb:cc:dd:ee:ff" passes and
	 * "aa:bb:cc" does not.
	 */
	public static boolean houseIsConfigured()
	{
		boolean result = false;
		if (email!=null && !email.equals("")
			&& password!=null && !password.equals("")
			&& hubSerial!=null && !hubSerial.equals("")
			)
		{
			String[] tokens;
			if (hubSerial.indexOf("-")!=-1)
			{	
				tokens=hubSerial.split("-");
			}
			else
			{
				tokens=hubSerial.split(":");
			}
			if (tokens.length==6)
			{
				result=true;
			}
		}
		return result;
	}
		
	public static String getWFLVersion()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return "";
		}
		
		return p.getString("WFLVersion","");
	}
	
	public static Boolean getShowSwitchPanel()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return Boolean.valueOf(true);
		}
		
		return Boolean.valueOf(p.getBoolean("showSwitchPanel", true));
	}
	
	/**
	 * Cached after the first read. Returns "" without preferences while nothing is cached.
	 */
	public static String getEmail()
	{
		if (email==null)
		{
			SharedPreferences p = Home.getSharedPreferences();
			if (p==null)
			{
				return "";
			}
			
			email=p.getString("email", "");
		}
			
		return email;
	}

	public static boolean getPinSet()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			return p.getBoolean("pinset", false);
		}
		return false;
	}


	/**
	 * This float overload writes only house.json; the String overload also writes accounts.json.
	 */
	private static void setElecRate(float rate, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putFloat("elecCost", rate);
			editor.commit();		
			if (doSave)
			{
				Home.save();
			}	
		}

	}

	public static void setElecRate(float rate)
	{
		Home.setElecRate(rate, true);
	}

	/**
	 * Falls back to 9 when preferences are missing or the stored value is NaN.
	 */
	public static float getElecRate()
	{
		SharedPreferences p = Home.getSharedPreferences();


		float elecRate=9f; // default electricity cost

		if (p!=null)
		{
			elecRate=p.getFloat("elecCost", 9f);		
			if (Float.isNaN(elecRate))
			{
				elecRate=9f;
			}
		}

		return elecRate;
	}

	public static void setImpKwh(String rate)
	{
		Home.setImpKwh(rate, true);
	}

	public static void setImpKwh(String rate, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putInt("impkwh", Integer.parseInt(rate));
			editor.commit();		
			if (doSave)
			{
				Home.save();
			}	
		}

	}

	public static void setImpKwh(int rate)
	{
		Home.setImpKwh(rate, true);
	}

	public static void setImpKwh(int rate, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putInt("impkwh", rate);
			editor.commit();		
			if (doSave)
			{
				Home.save();
			}	
		}

	}

	/**
	 * A value stored under another type throws ClassCastException, which is logged while the
	 * default of 1000 is kept.
	 */
	public static int getImpKwh()
	{
		SharedPreferences p = Home.getSharedPreferences();

		int impkwh=1000; // default imp p kWh

		if (p!=null)
		{
			try
			{
				impkwh=p.getInt("impkwh", 1000);
			}
			catch (ClassCastException e)
			{
				Log.d("Home: ", "getImpKwh: ClassCastException");
			}
			
			if (Float.isNaN(impkwh))
			{
				impkwh=1000;
			}
		}

		return impkwh;
	}
	
	public static void setAutoLogin(boolean autoLogin)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("autoLogin", autoLogin);
			editor.commit();
		}
	}

	/**
	 * Returns true without preferences and false without credentials or registration. Otherwise it
	 * returns the stored choice, which defaults to true.
	 */
	public static boolean getAutoLogin()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return true;
		}
		
		if (getEmail().equals("")
				|| getPassword().equals("")
				|| !getRegistered())
		{
			return false;
		}
		
   		return p.getBoolean("autoLogin", true);
   	
	}
	
	public static void setGasRate(float rate)
	{
		Home.setGasRate(rate, true);
	}

	private static void setGasRate(float rate, boolean doSave)
	{
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putFloat("gasCost", rate);
			editor.commit();		
			if (doSave)
			{
				Home.save();
			}
		}
	}

	public static float getGasRate()
	{
		SharedPreferences p = Home.getSharedPreferences();


		float gasCost=5f; // default gas cost

		if (p!=null)
		{
			gasCost=p.getFloat("gasCost", 5f);
			if (Float.isNaN(gasCost))
			{
				gasCost=5f;
			}
		}

		return gasCost;

	}

	public static String getPassword()
	{
		return password;
	}
	
	public static String getAddressLine1()
	{
		return address.line1;
	}
	
	public static String getAddressLine2()
	{
		return address.line2;
	}

	public static String getAddressPostcode()
	{
		return address.postcode;
	}

	public static String getAddressCountry()
	{
		return address.country;
	}
	
	public static String getAddressLatitude()
	{
		return address.geoLocation.lat;
	}
	
	public static String getAddressLongitude()
	{
		return address.geoLocation.lon;
	}
	
	public static void setEmail(String newValue)
	{
		Home.setEmail(newValue,true);
	}

	/**
	 * Keeps the users list in step with the account email: the old email is removed and the new
	 * one appended. If the old email was not listed, the new one is just added.
	 */
	public static void setEmail(String newValue, boolean doSave)
	{
		if (email!=null && email.length()>0)
		{
			if (users!=null)
			{
				int i=users.indexOf(email);
				if (i>-1)
				{
					users.remove(i);
				}
			}
		}
		if (users!=null)
		{
			users.add(newValue);
		}
		email=newValue;
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putString("email", email);
			editor.commit();
			if (doSave)
			{
				save();
			}
		}
	}

	public static void setWFLVersion(String newValue)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putString("WFLVersion", newValue);
			editor.commit();
		}
	}

	public static void setPassword(String newValue)
	{
		Home.setPassword(newValue,true);
	}

	/**
	 * The in-memory password changes only when preferences are available.
	 */
	public static void setPassword(String newValue, boolean doSave)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			password = newValue;
			final SharedPreferences.Editor editor = p.edit();
			editor.putString("password", password);
			editor.commit();
			if (doSave)
			{
				save();
			}
		}
	}
	
	public static void setAddressLine1(String newValue)
	{
		address.line1 = newValue;
	}
	
	public static void setAddressLine2(String newValue)
	{
		address.line2 = newValue;
	}
	
	public static void setAddressPostcode(String newValue)
	{
		address.postcode = newValue;
	}
	
	public static void setAddressCountry(String newValue)
	{
		address.country = newValue;
	}
	
	public static void setAddressLatitude(String newValue)
	{
		address.geoLocation.lat = newValue;
	}
	
	public static void setAddressLongitude(String newValue)
	{
		address.geoLocation.lon = newValue;
	}

	public static void setHubSerial(String newValue)
	{
		Home.setHubSerial(newValue,true);
	}

	/**
	 * Dashes become colons, so "aa-bb-cc-dd-ee-ff" is stored as "aa:bb:cc:dd:ee:ff".
	 */
	public static void setHubSerial(String newValue, boolean doSave)
	{
		hubSerial = newValue.replaceAll("-",":");
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putString("hubSerial", hubSerial);
			editor.commit();
			if (doSave)
			{
				save();
			}
		}
	}

	public static void setMac(String newValue)
	{
		Home.setHubSerial(newValue);
	}

	public static void setMac(String newValue, boolean doSave)
	{
		Home.setHubSerial(newValue,doSave);
	}

	/**
	 * Lists the missing email, password or serial after the we_need text. The house is pushed
	 * once, without its key, only when nothing was appended and the text equals "we need". email,
	 * password and hubSerial must not be null here.
	 */
	public static void settingsUpdated()
	{
		if (!houseConfigured)
		{
			String message = getString(R.string.we_need);
			String delim = " ";
			if (email.length()==0)
			{
				message += delim+getString(R.string.email_address);
				delim = ", ";
			}
			if (password.length()==0)
			{
				message += delim+getString(R.string.password);
				delim = ", ";
			}
			if (hubSerial.length()==0)
			{
				message += delim+getString(R.string.hub_serial);
			}
			
			if (message.equals("we need"))
			{
				masterJsonObject.remove("key");
				LightwaveHttpClient.pushRemoteHomeOnce(masterJsonObject.toString());
			}
			else
			{
				userMessage(message);
			}
		}
	}


	/**
	 * Acts only when that message is the toast on screen. It stops the repeat, purges queued
	 * copies, cancels the toast and starts the next queued message.
	 */
	public static void hideUserMessage(int resId)
	{
		String error = Home.getString(resId);
		if (error.equals(toastMessage))
		{
			toastCount=0;
			toastHandler.removeCallbacks(extendStatusMessageLengthRunnable);

			removeUserMessage(resId);
			if (myToast!=null)
			{
				myToast.cancel();
			}
			if (toastQueue.size()!=0)
			{
				userMessage(toastQueue.get(0));
				toastQueue.remove(0);
			}
		}
	}
	
	/**
	 * The scan restarts after each removal, so every queued copy goes.
	 */
	public static void removeUserMessage(int resId)
	{
		String error = Home.getString(resId);
		boolean found = false;
		
		do
		{
			found = false;
			for (int i=0;i<toastQueue.size();i++)
			{
				String s = toastQueue.get(i);
				if (s.equals(error))
				{
					toastQueue.remove(i);
					found = true;
					break;
				}
			}
		} while (found);
	}
	
	/**
	 * Records "message:<id>" as shown before userMessage(String) applies its own checks, so a
	 * message is marked even when tips are off. Without preferences nothing happens.
	 */
	public static void userMessage(int resId)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("message:"+resId, true);
			editor.commit();
			userMessage(Home.getString(resId));
		}
	}
	
	public static boolean shownMessage(int resId)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			return p.getBoolean("message:"+resId, false);
		}
		return false;
		
	}

	/**
	 * Dropped when tips are off, no context is set or no activity is visible. Word count sets the
	 * display time: up to 4 words is one 3-second slot, 5 to 7 is two and 8 or more is three.
	 * "Unable to reach the hub" has 5 words, so it is shown, shown again at 3 s, and at 6 s the
	 * next queued text starts. While a toast runs, new texts are queued once each.
	 */
	public static void userMessage(String txt)
	{

		if (!Home.getShowTips())
		{
			return;
		}
		
		if (context == null)
		{
			Log.d("Home", "userMessage context null");
			return;
		}
		
		if (activityCount == 0)
		{
			Log.d("Home", "No activities visible");
			return;
		}
		
		try
		{
			
			if (toastCount == 0)
			{
				myToast = Toast.makeText(context, txt, Toast.LENGTH_LONG);
				toastMessage = txt;
				toastHandler.removeCallbacks(extendStatusMessageLengthRunnable);
				myToast.show();
				String[] words = txt.split(" ");
				toastCount = 1;
				if (words.length > 4)
				{
					if (words.length < 8)
					{
						toastCount = 2;
					}
					else
					{
						toastCount = 3;
					}
				}
	
				Log.d("Home", "userMessage show toastCount:" + toastCount + " " + txt);
				toastHandler.postDelayed(extendStatusMessageLengthRunnable, 3000L);
			}
			else
			{
				Log.d("Home", "userMessage added to queue: " + txt);
				if (toastQueue.indexOf(txt) == -1)
				{
					toastQueue.add(txt);
				}
			}
		}
		catch (RuntimeException e)
		{
			Log.d("Home", "Problem creating Toast message");
		}
	}

	/**
	 * Each run spends one slot. While slots remain it re-shows the same toast and reposts itself.
	 * At zero it starts the oldest queued text, whose userMessage call sees toastCount 0.
	 */
	static private Runnable extendStatusMessageLengthRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			toastCount--;
			if (toastCount != 0)
			{
				myToast.show();
				toastHandler.postDelayed(extendStatusMessageLengthRunnable, 3000L);
			}
			else if (toastQueue.size() != 0)
			{
				userMessage(toastQueue.get(0));
				toastQueue.remove(0);
			}
		}
	};

	
	public static void showError(int title, int message, Context c)
	{
		showError(Home.getString(title), Home.getString(message), c);
	}

	
	/**
	 * A non-cancelable dialog with only an OK button. BadTokenException, raised when the window of
	 * c is gone, is printed instead of crashing.
	 */
	public static void showError(String title, String message, Context c)
	{     
        try
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
			alertDialogBuilder.setTitle(title);
			// set dialog message
			alertDialogBuilder
			 .setMessage(message)
			 .setCancelable(false)
			 .setPositiveButton(Home.getString(R.string.ok),new DialogInterface.OnClickListener() 
			 {
			     public void onClick(DialogInterface dialog,int id) 
			     {
			
			       dialog.cancel();
			     }
			   })
			   ;
		
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
		
			// show it
			alertDialog.show();
		} catch (WindowManager.BadTokenException e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized void setNotModified()
	{
		Log.d("Home:", "setNotModified:");
	}
	
	/**
	 * Replaces the model from server JSON. A parse error is only printed, leaving whatever parts
	 * were assigned before the failure.
	 */
	public static synchronized void update(String result)
	{
		Log.d("Home: ", "update: "+result);
		try
		{
			populateFromJson(result);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the value in memory and in preferences, so getTag still finds it after a restart.
	 */
	public static synchronized void setTag(String newValue)
	{
		Log.d(TAG+": ", "setTag: "+newValue);
		eTag=newValue;

		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			final SharedPreferences.Editor editor = p.edit();
			editor.putString("eTag", eTag);
			editor.commit();
		}
	}

	public static synchronized String getTag()
	{
		SharedPreferences p = Home.getSharedPreferences();

		if (p==null)
		{
			return "";
		}

		if (eTag==null)
		{
			eTag=p.getString("eTag","");
		}

		Log.d(TAG+": ", "getTag: "+eTag);

		return eTag;
	}

	/**
	 * context must be the LightWaveRFActivity, otherwise the cast throws ClassCastException.
	 */
	public static void showGuiTabs()
	{
		LightWaveRFActivity a = (LightWaveRFActivity)context;
		a.showHiddenTabs();
	}
	
	public static String getJsonString() 
	{
		return masterJsonObject.toString();
	}
	
	public static boolean dirty() {

		return pushRequired;
	}
	
	public static void setPushed() {
		setPushRequired(false);
	}
	

	/**
	 * Looks preferences up again on every call. It returns null without a context or if the lookup
	 * throws, which the callers treat as nothing stored.
	 */
	public static SharedPreferences getSharedPreferences()
	{
		try
		{
			sharedPreferences=null;
			if (context!=null)
			{
				sharedPreferences = context.getSharedPreferences("home", Context.MODE_PRIVATE);
			}
		} catch (RuntimeException e)
		{
			e.printStackTrace();
			sharedPreferences=null;
		}
		return sharedPreferences;
	}
	
	/**
	 * Falls back to the stored serial when none is cached, and returns "XX" if there is still
	 * none. Otherwise it returns group N of the colon-split serial, or "" if there are too few
	 * groups; "01:23:45:67:89:AB" with N 3 gives "67".
	 */
	private static String getNthSerial(int N)
	{
		if (hubSerial==null || hubSerial.equals(""))
			hubSerial=Home.getMac();
		
		if (hubSerial==null || hubSerial.equals(""))
		{
			return "XX";
		}
		else
		{
			String[] splits = hubSerial.split(":");
			if (splits==null)
			{
				return "XX";
			}
			else if (splits != null && splits.length>N)
			{
				return splits[N];
			}
		}
		return "";
	}
	
	/**
	 * Groups 3, 4 and 5 are the last three of a six-group serial.
	 */
	public static String getHubSerial1()
	{
		return getNthSerial(3);
	}

	public static String getHubSerial2()
	{
		return getNthSerial(4);
	}

	public static String getHubSerial3()
	{
		return getNthSerial(5);
	}
	
	public static String getHubSerial()
	{
		return getMac();
	}
	
	/**
	 * getMac(1) reads group 3, the same as getHubSerial1.
	 */
	public static String getMac(int i)
	{
		return getNthSerial(i+2);
	}
	
	/**
	 * Loads the serial from preferences when the cache is empty and returns it with dashes turned
	 * into colons.
	 */
	public static String getMac()
	{
		if (hubSerial==null || hubSerial.equals(""))
		{
			SharedPreferences p = Home.getSharedPreferences();
			if (p==null)
			{
				return "";
			}
			
			hubSerial=p.getString("hubSerial", "");
		}

		return hubSerial.replaceAll("-",":");
	}
	
	public static void setName(String newValue)
	{
		Home.setName(newValue, true);
	}
	
	/**
	 * An empty name is logged but still stored and saved.
	 */
	public static void setName(String newValue,boolean doSave)
		{
		Log.d(TAG,"setName " + newValue+" save:"+doSave);
		if (newValue==null || newValue.equals(""))
		{
			Log.d(TAG,"setName: newValue is empty");
		}
		
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor editor = p.edit();
			editor.putString("name",newValue);
			editor.commit();
			if (doSave)
			{
				save();
				saveAccounts();
			}
		}
	}
	
	public static String getName()
	{
		SharedPreferences p = Home.getSharedPreferences();

		if (p==null)
		{
			return "";
		}
		
		String s=p.getString("name","");
		Log.d(TAG,"getName "+s);
		return s;
	}
	
	/**
	 * Loaded from preferences once and then served from the field.
	 */
	public static String getPin()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return "";
		}
		
		if (pin==null)
		{
			pin=p.getString("pin", "");
		}

		return pin;
	}
	
	/**
	 * Reports true without preferences.
	 */
	public static boolean getVideoShown()
	{
		SharedPreferences sp = Home.getSharedPreferences();
		if (sp==null)
		{
			return true;
		}
		return getSharedPreferences().getBoolean("videoShown", false);
	}

	public static void setVideoShown(boolean b)
	{
		SharedPreferences sp = Home.getSharedPreferences();
		if (sp!=null)
		{
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean("videoShown", b);
			editor.commit();
		}
	}

	/**
	 * Finds the zone by its old name; an unknown name changes nothing.
	 */
	public static void renameZone(int position, String oldZoneName, String newZoneName)
	{
		Zone z = Home.getZoneNamed(oldZoneName);
		if (z!=null)
		{
			z.name=newZoneName;
			save();
		}
	}
	

	/**
	 * Null or empty names are ignored. The id comes from getFreeZoneId.
	 */
	public static void addZone(String newZoneName)
	{
		if (newZoneName!=null)
		{
			if (newZoneName.length()>0)
			{
				int id = getFreeZoneId();
				Zone z = new Zone(newZoneName, id);
				zones.add(z);
				save();
			}
		}
	}
	
	/**
	 * Marks the ids in use from 0 to MAX_ZONES-1 and returns the lowest free one, so zones with
	 * ids 0, 1 and 3 give 2. Ids outside that range are ignored.
	 */
	public static int getFreeZoneId() 
	{
		int id=-1;
		boolean[] zoneId = new boolean[MAX_ZONES];
		for (Zone zone:zones)
		{
			id = zone.getId();
			if (id>=0 && id<MAX_ZONES)
			{
				zoneId[id]=true;
			}
		}
		
		for (int i=0;i<MAX_ZONES;i++)
		{
			if (!zoneId[i])
			{
				id=i;
				break;
			}
		}
		return id;
	}

	
	/**
	 * An unknown name gives a placeholder zone "invalid <name>" with id -1 that is not added to
	 * zones.
	 */
	public static Zone getZone(String zoneName)
	{
		Zone zone = Home.getZoneNamed(zoneName);
		if (zone==null)
		{
			zone = new Zone("invalid "+zoneName, -1);
		}
		return zone;
	}

	
	/**
	 * Returns null when zones is not loaded or no id matches.
	 */
	public static Zone getZoneById(int i)
	{
		if (zones!=null)
		{
			Zone z=null;
			for (Zone _z:zones)
			{
				try
				{
					if (_z.getId()==i)
					{
						z=_z;
						break;
					}
				}
				catch (NullPointerException e)
				{
					Log.d(TAG, "NullPointer accessing getZoneById");
				}
			}
			return z;
		}
		else
		{
			return null;
		}
	}

	
	/**
	 * Returns false only when the zone is missing; a null or empty device name also returns true.
	 * It saves only when Zone.addDevice reports success.
	 */
	public static boolean addDeviceToZone(String zoneName, int deviceType, String deviceName)
	{
		if (deviceName!=null)
		{
			if (deviceName.length()>0)
			{
				Zone z = Home.getZoneNamed(zoneName);
				if (z==null)
				{
					return false;
				}
				
				if (z.addDevice(deviceName, deviceType))
				{
					save();
				}
			}
		}
		return true;
	}
	
	/**
	 * Shows the offline state on the main screen whenever that screen exists.
	 */
	public static void connectionError(int errorId)
	{
		LightWaveRFActivity a = Home.getMainActivity();
		if (a!=null)
		{
			a.showOffline();
		}
	}
	
	private static String lastDeviceAllocated = "";
	
	public static String getLastDeviceAllocated()
	{
		return lastDeviceAllocated;
	}

	public static void setLastDeviceAllocated(String lastDeviceAllocated)
	{
		Home.lastDeviceAllocated = lastDeviceAllocated;
	}

	/**
	 * Exact name match; zones must be loaded.
	 */
	public static boolean isZoneNameUnique(String name) {

		boolean ok=true;
		
		for (Zone z:zones)
		{
			if (z.name.equals(name))
			{
				ok=false;
				break;
			}
		}

		return ok;
	}
	
	public static boolean isDeviceNameUniqueInZone(String deviceName, Zone zone) {

		boolean ok=true;
		
		for (Device d:zone.devices)
		{
			if (d.getName().equals(deviceName))
			{
				ok=false;
				break;
			}
		}

		return ok;
	}

	public static boolean isEventNameUnique(String eventName) {
		boolean ok=true;
		
		for (Event e:getEvents())
		{
			if (e.getName().equals(eventName))
			{
				ok=false;
				break;
			}
		}

		return ok;
	}

	public static boolean removeZoneNamed(String zoneName)
	{
		Zone zone = Home.getZoneNamed(zoneName);

		if (zone==null)
			return false;
		
		return removeZone(zone);
	}

	/**
	 * Matches by id, then starts the timed cleanup of events and timers. The save happens when
	 * that chain finishes, not here.
	 */
	public static boolean removeZone(Zone zone)
	{
		Zone z = Home.getZoneById(zone.getId());

		if (z==null)
			return false;
		
		if (zones.remove(z))
		{
			updateEventsAndTimersAfterZoneDeletion(z.getId());
			return true;
		}
		return false;
	}

	public static boolean removeEventNamed(String eventName)
	{
		Event event = getEventNamed(eventName);
		if (event!=null)
		{
			return removeEvent(event);
		}
		return false;
	}
	
	/**
	 * Ids 0 and 1 are the fixed arrive and leave events and are refused with a message. Otherwise
	 * the hub deletion is sent, the event removed and saved, and a chain starts that drops timers
	 * naming it.
	 */
	public static boolean removeEvent(Event event)
	{
		if (event.getId()<2)
		{
			userMessage(R.string.home_away_delete_error);
			return false;
		}
		else
		{
			UdpSend.send("FxP\""+event.getName()+"\"|"+getString(R.string.deleting_event));
		}
		
		events.remove(event);
		save();
		updateTimersAfterEventDeletion(event.getName());
		return true;
	}

	/**
	 * Saves and tells the given screen to refresh only when the zone actually moved.
	 */
	static public void moveZoneUp(Zone zone, ZonesActivity zonesActivity)
	{
		int i=zones.indexOf(zone);
		
		if (i==-1)
		{
			Log.d(TAG+".moveZoneUp", "Zone was not found in the list");
		}
		else if (i==0)
		{
			Log.d(TAG+".moveZoneUp", "Zone was index 0");
		}
		else
		{
			zones.remove(i);
			zones.add(i-1,zone);
			save();
			zonesActivity.itemWasMoved();
		}
	}

	/**
	 * Saves only when the event is in the list and not already first.
	 */
	static public void moveEventUp(Event event)
	{
		int i=events.indexOf(event);
		if (i>0)
		{
			events.remove(i);
			events.add(i-1, event);
			save();
		}
		
	}
	
	/**
	 * A reply starting with "no" means there is nothing to pull. After loading, the fixed events
	 * are ensured, missing zones and devices are built from the events, events and timers are
	 * pushed back to the hub on a timed chain, an account is added for a new email, and the house
	 * is saved. Returns true only on that path.
	 */
	public static boolean pullHome(String email, String pin)
	{
		boolean result = false;

		// returns whether a pull took place
		String xmlString = RemoteSettings.pullHome(email, pin);
		
		if (xmlString!=null)
		{
			String code=xmlString.substring(0, 2);
			if (!code.equals("no"))
			{
				// zones is nulled so XMLConfig can set it directly. If it stays null the XML zone
				// list is used, and on failure the backup is restored.
				ArrayList<Zone> zonesBackup = zones;
				zones=null;
				if (XMLConfig.loadHomeData(xmlString))
				{
					if (zones==null)
					{
						ArrayList<Zone> temp = XMLConfig.getZones();
						if (temp!=null)
						{
							zones = temp;
						}
						else
						{
							zones = zonesBackup;
							return result;
						}
					}
					timers = XMLConfig.getTimers();
					ArrayList<Event> temp = XMLConfig.getEvents();
					if (temp!=null)
					{
						events = temp;
					} else {
						zones = zonesBackup;
						return result;
					}
					ArrayList<Profile> xmlProfiles = XMLConfig.getHeatingProfiles();
					if (xmlProfiles!=null)
					{
						profiles=xmlProfiles;
					}
					checkMandatoryEvents();
					
					// Check all local events and zones in case we need to create zones/devices from the Event info.
					updateZonesAndDevicesAfterLoadEvents();
					
					storeEventsAndTimers(); // push back
					
					boolean add = true;

					if (accounts!=null)
					{
						for (Account _a:accounts)
						{
							if (Home.getEmail().equals(_a.getEmail()))
							{
								add=false;
								break;
							}
						}
					}
					
					if (add)
					{
						addAccount(); // add the new account
					}
					
					save();

					result = true;

				}
				else
				{
					zones = zonesBackup;
				}

			}
		}
		
		return result;
	}

	/**
	 * After 2 s, stores the event at _id, then scans forward and repeats for the next event
	 * flagged nameChanged. It shares the eventId cursor.
	 */
	public static void storeRenamedEvent(int _id)
	{
		eventId=_id;
		Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Event e=events.get(eventId++);
				e.storeEvent();
				while (eventId<events.size())
				{
					Event next = events.get(eventId);
					if (next.nameChanged)
					{
						storeRenamedEvent(eventId);
						break;
					}
					eventId++;
				}
			}
		},2000L);
	}

	/**
	 * Stores one day and, 2 s later, the next while the day is below 8. Day 8 is replaced by the
	 * value of the char literal '\f', which is 12, so starting at 1 stores days 1 to 7 and then
	 * 12, and then the chain stops.
	 */
	public static void storeHeatingProfiles(int _id, int _zoneId)
	{
		//------------------------------------------------------------
		// !R05DhF*p=N1,P08,S06:30,E08:00,P16,S08:00,E10:00,P18,S11:00,E13:00,P21,S13:00,E16:00,P18,S16:00,E22:00,P12,S22:00,E06:30
		//------------------------------------------------------------
		if (_id==8)
		{
			_id='\f';
		}
		heatingProfileId=_id;
		heatingZoneId = _zoneId;
		Log.d(TAG,String.format("storeHeatingProfiles dayId=%d zoneId=%d", heatingProfileId,heatingZoneId));
		storeHeatingProfile(heatingProfileId, _zoneId);
		
		Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (heatingProfileId<8)
				{
					storeHeatingProfiles(heatingProfileId+1,heatingZoneId);
				}
			}
		},2000L);
	}

	/**
	 * Days below 6 use weekday profiles, 6 and 7 weekend and higher ones holiday. The command
	 * takes zone and day from the fields set by storeHeatingProfiles, not from the parameters, so
	 * those fields must be set first. No matching profile means nothing is sent. With day 12 and
	 * eight day names, the last name is used.
	 */
	public static void storeHeatingProfile(int dayId, int zoneId)
	{
		String[] dayNames = Home.getStringArray(R.array.dayNames);
		ArrayList<Profile> pList=null;
		if (dayId<6)
		{
			pList = Home.getProfileListByType(Profile.WEEKDAY, zoneId);
		}
		else if (dayId<8)
		{
			pList = Home.getProfileListByType(Profile.WEEKEND, zoneId);
		}
		else
		{
			pList = Home.getProfileListByType(Profile.HOLIDAY, zoneId);
		}
		
		if (pList.size()<=0)
			return;
		
		String cmd = String.format("R%dDhF*p=N%d,",
				heatingZoneId,
				heatingProfileId);

		for (Profile profile:pList)
		{
			cmd += String.format("P%d,S%s,E%s,", profile.getTemp(), profile.getStart(), profile.getEnd());
		}
		
		String dayName = "";
		
		if (dayNames!=null)
		{
			if (dayId<dayNames.length)
			{
				dayName = dayNames[dayId-1];
			}
			else if (dayNames.length==8)
			{
				dayName = dayNames[7];
			}
		}
		
		//remove last ","
		cmd = String.format("%s|Save %s", cmd.substring(0, cmd.length()-1),dayName);
		Log.d(TAG, "storeHeatingProfile "+cmd);
		UdpSend.send(cmd);
	}

	/**
	 * Sends the command form that deleteTimer uses, with "*" as the name. It then pushes every
	 * event and every timer in turn, 2 s apart, and syncing stays true until the last timer.
	 */
	public static void storeEventsAndTimers()
	{
		UdpSend.send("FxP\"*\"");
		syncing = true;
		storeEvent(0);
	}
	
	/**
	 * Each 2 s step stores one event. After the last one the chain moves on to storeTimer(0).
	 */
	private static void storeEvent(int _id)
	{
		if (events!=null)
		{
			eventId = _id;
			Timer t = new Timer();
			t.schedule(new TimerTask()
			{			
				@Override
				public void run()
				{
					if (eventId<events.size())
					{
						Event e = events.get(eventId++);
						e.storeEvent();
					}
					if (eventId<events.size())
					{
						storeEvent(eventId);
					}
					else
					{
						storeTimer(0);
					}
				}
			},2000L);
		}
	}

	/**
	 * The progress shown here is hidden by updateTimerAfterZoneDeletion when the chain ends.
	 */
	public static void updateEventsAndTimersAfterZoneDeletion(int _id)
	{
		if (zonesActivity!=null)
		{
			zonesActivity.showProgress();
		}
		
		deletedZoneId = _id;
		updateEventAfterZoneDeletion(0);
	}

	/**
	 * Checks one event per second. Matching actions are removed one at a time, with a fresh scan
	 * after each removal because the action list changed. A changed event is stored once, errors
	 * are logged, and the chain moves on to the next index in every case.
	 */
	public static void updateEventAfterZoneDeletion(final int _i)
	{
		if (events==null || _i>=events.size())
		{
			// and timers
			updateTimerAfterZoneDeletion(0);
			return;
		}
		
		Timer t = new Timer();
		eventId = _i;
		t.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				try
				{
					Event event = events.get(eventId);
					if (event!=null)
					{
						boolean changed=false;
						while (true)
						{
							boolean found=false;
							for (Action action : event.getActions())
							{
								Device d = action.getDevice();
								if (d==null) continue;
								
								Zone z = d.getZone();
								
								if (z==null) continue;
								
								if (z.getId()==deletedZoneId)
								{
									found = changed = true;
									event.removeAction(action);
									break;
								}
							}
							// A changed event is stored to the hub once its last match is gone.
							if (!found)
							{
								if (changed)
								{
									event.storeEvent();
								}
								break;
							}
						}
					}
				}
				catch (RuntimeException e)
				{
					Log.d(TAG, "updateEventAfterZoneDeletion RuntimeExpection "+e.toString());
				}
				eventId++;
				updateEventAfterZoneDeletion(eventId);
			}
		}, 1000L);
		
	}
	
	/**
	 * Removes timers whose command starts with "R" and the deleted zone id plus one, so zone id 1
	 * matches "R2". It checks one timer per second. When the index passes the end, it saves and
	 * hides the progress.
	 */
	public static void updateTimerAfterZoneDeletion(final int _i)
	{
		if (timers==null || _i>=timers.size())
		{
			Log.d(TAG,"updateTimerAfterZoneDeletion save settings");
			save();
			
			if (zonesActivity!=null)
			{
				zonesActivity.hideProgress();
			}
			return;
		} else 
		{
			Timer t_ = new Timer();
			timerId=_i;
			t_.schedule(new TimerTask()
			{
				
				@Override
				public void run()
				{
					try
					{
						LTimer t = timers.get(timerId);
						
						if (t!=null && t.cmd!=null && !t.cmd.equals(""))
						{
							Log.d(TAG, String.format("removing timers that include this device AS %s >> R%d", t.cmd, deletedZoneId+1));
							
							String zoneIdStr = String.format("R%d", deletedZoneId+1);
		
							if (t.cmd.substring(0, zoneIdStr.length()).equals(zoneIdStr))
							{
								// removeTimer also saves each time.
								removeTimer(t);
								UdpSend.send(String.format("FxP\"%s\"|Delete Timer", t.name));
								// The next timer has moved into this index, so it is checked next.
								timerId--;
							}
						}
					} catch (RuntimeException e) {
						Log.d(TAG,"updateTimerAfterZoneDeletion RuntimeException " + e.toString());
					}
					timerId++;
					updateTimerAfterZoneDeletion(timerId);
				}
			},1000L);
		}
	}

	/**
	 * Resets the shared timer cursor and starts a one-per-second pass over timers.
	 */
	public static void updateTimersAfterEventDeletion(String eventName)
	{
		deletedEventName = eventName;
		timerId = 0;
		updateTimerAfterEventDeletion();
	}

	/**
	 * A timer naming the deleted event is removed, with a hub deletion only if it is active, and
	 * the index is not advanced. The final save runs only after the last step, and timers must be
	 * loaded.
	 */
	public static void updateTimerAfterEventDeletion()
	{
        Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				if (timerId<timers.size())
				{
					LTimer timer=timers.get(timerId);
					if (timer.event_name!=null && timer.event_name.equals(deletedEventName))
					{
						if (timer.active)
						{
							UdpSend.send(String.format("FxP\"%s\"", timer.name));
						}
						timers.remove(timer);
					}
					else
					{
						timerId++;
					}
					if (timerId<timers.size())
					{
						updateTimerAfterEventDeletion();
					}
					else
					{
						save();
					}
				}
			}
		},1000L);
	}

	/**
	 * Each 2 s step sends the command of one active timer; inactive ones are skipped. An empty
	 * list ends syncing at once, and the list must be loaded.
	 */
	private static void storeTimer(int _id)
	{
		if (timers.size()==0)
		{
			syncing = false;
		}
		else
		{
			timerId=_id;
			Timer t = new Timer();
			t.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					Log.d(TAG,"Storing new timer "+timerId);
					try
					{
						LTimer timer=timers.get(timerId);
						if (timer.active)
						{
							UdpSend.send(timer.getCommand());
						}
						timerId++;
						if (timerId<timers.size())
						{
							storeTimer(timerId);
						}
						else
						{
							syncing = false;
						}
					} catch (IndexOutOfBoundsException e)
					{
						// do nothing
						Log.d(TAG, "storeTimers IndexOutOfBounds");
					}
					
				}
			}, 2000L);
		}
	}
	
	/**
	 * Removes at most one expired timer per call. A timer with no end date and no days or months
	 * checks getCalendar(false), and one with an end date checks getCalendar(true).
	 * compareTo(now)<1 means at or before now. The return after each removal also ends the
	 * for-each over the modified list.
	 */
	public static void removeOutOfDateTimers()
	{
		if (timers==null)
			return;
		
		Calendar now = Calendar.getInstance();
		int i=0;
		for (LTimer timer : timers)
		{
			if (timer==null)
			{
				timers.remove(i);
				save();
				return;
			}
			if (timer.end_date==null || timer.end_date.equals(""))
			{
				if (timer.days.equals("") && timer.months.equals(""))
				{
					try
					{
						Calendar cal = timer.getCalendar(false);
						if (cal!=null && cal.compareTo(now)<1)
						{
							// timer out of date and should be deleted
							UdpSend.send(String.format("FxP\"%s\"|Deleting Timer", timer.name));
							
							timers.remove(timer);
							save();
							return; // only remove one timer per call
						}
					}
					catch (NullPointerException e)
					{
						Log.d(TAG,"removeOutOfDateTimers "+"timerID:"+i+" "+Log.getStackTraceString(e));
					}
				}
			}
			else
			{
				try
				{
					Calendar cal = timer.getCalendar(true);
					if (cal!=null && cal.compareTo(now)<1)
					{
						// timer out of date and should be deleted
						UdpSend.send(String.format("FxP\"%s\"|Deleting Timer", timer.name));
						timers.remove(timer);
						save();
						return; // only remove one timer per call
					}
				}
				catch (NullPointerException e)
				{
					Log.d(TAG,"removeOutOfDateTimers "+"timerID:"+i+" "+Log.getStackTraceString(e));
				}
			}
			i++;
		}
	}

	/**
	 * Returns null rather than an empty list when no timer names the event.
	 */
	public static ArrayList<LTimer> getTimersForEvent(String name)
	{
		ArrayList<LTimer> tms = new ArrayList<LTimer>();
		for (LTimer timer:timers)
		{
			if (timer.event_name!=null)
			{
				if (timer.event_name.equals(name))
				{
					tms.add(timer);
				}
			}
		}
		if (tms.size()==0) tms=null;
		return tms;
	}

	/**
	 * Makes sure ids 0 and 1 exist under the current arrive and leave names, renaming existing
	 * ones if needed. addEventNamed picks those ids from the names and saves.
	 */
	public static void checkMandatoryEvents()
	{
		Event e = getEventById(0);
		if  (e==null)
		{
			addEventNamed(getString(R.string.arrive_home));
		}
		else if	(!e.getName().equals(getString(R.string.arrive_home)))
		{
			e.setName(getString(R.string.arrive_home));
		}
		e = getEventById(1);
		if  (e==null)
		{
			addEventNamed(getString(R.string.leave_home));
		}
		else if	(!e.getName().equals(getString(R.string.leave_home)))
		{
			e.setName(getString(R.string.leave_home));
		}
	}
	
	/**
	 * Returns true whatever the push did. The loop only logs the XML in pieces of at most 4000
	 * characters.
	 */
	public static boolean pushHome()
	{
		String xmlString = XMLConfig.homeDataToXMLString();
		RemoteSettings.pushHome(xmlString);
		
		// log the string in chunks of at most 4000 chars
		while (true)
		{
			String s;
			if (xmlString.length()>4000)
			{
				s=xmlString.substring(0, 4000);
				xmlString = xmlString.substring(4000);
			}
			else
			{
				s=xmlString;
				xmlString="";
			}
			Log.d(TAG, "pushHome\n"+s);
			if (xmlString.length()<=0) break;
		}

		return true;
	}
	
	public static void setPin(String newValue)
	{
		Home.setPin(newValue, true);
	}

	/**
	 * Ignored unless Util.stringPresent accepts the value.
	 */
	public static void setPin(String newValue, boolean doSave)
	{
		if (Util.stringPresent(newValue))
		{
			pin=newValue;

			SharedPreferences p = Home.getSharedPreferences();
			if (p!=null)
			{
				SharedPreferences.Editor editor = p.edit();
				editor.putString("pin", pin);
				editor.commit();

				if (doSave)
				{
					save();
				}
			}
		}
	}
	
	public static void setPinSet()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("pinset", true);
			editor.commit();
		}
	}

	public static void setShowSwitchPanel(boolean b)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("showSwitchPanel", b);
			editor.commit();
		}
	}

	public static ArrayList<Event> getEvents() {
		return events;
	}

	public static void setEvents(ArrayList<Event> _events) {
		events = _events;
	}

	/**
	 * Shows each tip once. After the first display, "help<resId>" is set and later calls skip it.
	 * If no activity is visible yet when the posted runnable runs either, the tip is dropped
	 * unmarked, so a later call can show it.
	 */
	public static void showHelp(final int resId, final Context c) {

		if (!Home.getShowTips())
		{
			return;
		}
		

		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return;
		}
		
		boolean result= p.getBoolean("help"+resId, false);
		if (!result)
		{
			if (activityCount == 0)
			{
				// From onCreate of a newly opened screen, which is counted visible only in its
				// onResume: the tip waits until then instead of being dropped by userMessage.
				toastHandler.post(new Runnable() {
					public void run() {
						if (activityCount > 0) showHelp(resId, c);
					}
				});
				return;
			}
			userMessage(resId);

			SharedPreferences.Editor ed =  p.edit();
			ed.putBoolean("help"+resId, true);
			ed.commit();
		}
	}

	public static int getActivityCount() {
		return activityCount;
	}

	/**
	 * The first activity to become visible after all were hidden restarts the listener and reloads
	 * the house, unless startUpdates has just done so. updatesCalled is cleared on every call, so
	 * only that first call is skipped.
	 */
	public static void incActivityCount(String name)
	{
		if (activityCount==0)
		{
			if(!updatesCalled)
			{
				Log.d(TAG, "All activities were hidden");
			
				LightWaveRFActivity mainActivity = getMainActivity();
				
				if (mainActivity!=null)
				{
					mainActivity.startListener();
					Zone.initFromContext(mainActivity);
					Constants.init(mainActivity);
					errors = new ArrayList<String>();
				}
		
				Home.load();
				loadAccounts();
			}
		}

		updatesCalled = false;

		activityCount++;
		isInForeground=true;
		Log.d(TAG, "incActivity "+name+" activityCount "+activityCount+" updatesCalled "+updatesCalled+" isInForeground="+isInForeground);
	}

	/**
	 * Dropping to zero stops the hub listener.
	 */
	public static void decActivityCount(String name)
	{
		isInForeground=false;
		activityCount--;
		Log.d(TAG, "decActivity "+name+" activityCount "+activityCount+" isInForeground="+isInForeground);
		if (activityCount==0)
		{
			Log.d(TAG, "All activities are hidden");
			LightWaveRFActivity mainActivity = getMainActivity();
			
			if (mainActivity!=null)
			{
				mainActivity.stopListener();
			}
		}
	}

	/**
	 * Returns true without preferences. While the loaded config version is 0, it derives the flag
	 * from houseIsConfigured and stores it; otherwise it reads the stored flag.
	 */
	public static boolean getRegistered()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return true;
		}
		if (ver==0)
		{
			boolean result = houseIsConfigured();
			setRegistered(result);
			return result;
		}
		else
		{
			return p.getBoolean("registered", false);
		}
	}

	public static void setRegistered(boolean result)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor ed = p.edit();
			ed.putBoolean("registered", result);
			ed.commit();
		}
	}

	public static boolean getLoggedIn()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			return p.getBoolean("loggedIn", false);
		}
		return false;
	}

	public static void setLoggedIn(boolean result)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor ed = p.edit();
			ed.putBoolean("loggedIn", result);
			ed.commit();
		}
	}

	public static boolean getUseWifi()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			return p.getBoolean("useWifi", true);
		}
		return true;
	}
	
	public static void setUseWifi(boolean result)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor ed = p.edit();
			ed.putBoolean("useWifi", result);
			ed.commit();
		}
	}

	public static boolean getShowTips()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			return p.getBoolean("showTips", true);
		}
		return true;
	}
	
	public static void setShowTips(boolean result)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor ed = p.edit();
			ed.putBoolean("showTips", result);
			ed.commit();
		}
	}

	public static boolean getShowNotRegistered()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			return p.getBoolean("showNotRegistered", true);
		}
		return true;
	}
	
	public static void setShowNotRegistered(boolean result)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor ed = p.edit();
			ed.putBoolean("showNotRegistered", result);
			ed.commit();
		}
	}

	/**
	 * Returns "no wifi" when nothing is stored or preferences are missing, so it differs from an
	 * unset configured SSID.
	 */
	public static String getCurrentSSID()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return "no wifi";
		}
		return p.getString("currentSSID", "no wifi");
	}
	
	/**
	 * Without preferences the value goes only into the field.
	 */
	public static void setCurrentSSID(String ssid)
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p == null)
		{
			currentSSID = ssid;
			return;
		}

		SharedPreferences.Editor ed = p.edit();
		ed.putString("currentSSID", ssid);
		ed.commit();
	}

	/**
	 * Strips quote marks, so a stored "\"HomeNet\"" is returned as HomeNet. A changed value is
	 * written back through setSSID, which also saves the house.
	 */
	public static String getSSID()
	{
		SharedPreferences p = Home.getSharedPreferences();
		if (p==null)
		{
			return "";
		}
		String ss=p.getString("SSID", "");
		String ss_clean = ss.replace("\"","");
		if (!ss.equals(ss_clean))
		{
			setSSID(ss_clean);
		}
		return ss_clean;
	}
	
	public static void setSSID(String ssid)
	{
		Home.setSSID(ssid, true);
	}

	public static void setSSID(String SSID, boolean doSave)
	{
		SharedPreferences p = getSharedPreferences();
		if (p!=null)
		{
			SharedPreferences.Editor ed = p.edit();
			ed.putString("SSID", SSID);
			ed.commit();
			if (doSave)
			{
				save();
			}
		}
	}
	
	/**
	 * Copies the main activity's current SSID into preferences when that activity exists.
	 */
	public static void updateCurrentSSID()
	{
		LightWaveRFActivity activity = Home.getMainActivity();

		if (activity!=null)
		{
			setCurrentSSID(activity.getSSID());
		}
	}
}
