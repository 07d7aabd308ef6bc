package com.midanix.lightwaverf.rfSettings;

import android.util.Log;

import com.midanix.lightwaverf.R;
import com.midanix.lightwaverf.model.DawnDusk;
import com.midanix.lightwaverf.model.DeviceInterface;
import com.midanix.lightwaverf.model.Home;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client of the web service that keeps each account's home as a plist, mails the registration
 * code, relays commands to the hub when it is out of reach and gives dawn and dusk times.
 * Requests are form-urlencoded UTF-8; answers are text.
 */
public class RemoteSettings
{
	private static final String TAG = "RemoteSettings";
	/**
	 * Overridable with the remote.url system property; each request path follows it after a slash.
	 */
	private static final String REMOTE_URL = System.getProperty("remote.url", "https://dev.example/android");
	private static final String CHARSET = "UTF-8";

	/**
	 * XMLConfig's one-letter device codes and the DeviceInterface type each stands for. The codes
	 * XMLConfig reserves for slots ("o" all-off, "I" unused, "m" empty mood) are not in the table,
	 * so no device type is written with them.
	 */
	private static final String[][] DEVICE_TYPES = {
		{"D", DeviceInterface.DIMMER},
		{"O", DeviceInterface.SOCKET},
		{"L", DeviceInterface.LIGHT_SWITCH},
		{"C", DeviceInterface.OPEN_CLOSE},
		{XMLConfig.HEATING, DeviceInterface.HEATING},
		{"R", DeviceInterface.RADIATOR},
		{"E", DeviceInterface.COLOUR_LEDS},
		{"P", DeviceInterface.PIR_SENSOR},
		{"G", DeviceInterface.MAG_SWITCH},
		{"V", DeviceInterface.CAMERA},
		{XMLConfig.MOOD, DeviceInterface.MOOD},
	};

	/**
	 * An unknown code reads as a light switch, a plain on/off device.
	 */
	public static String translateXmlDeviceType(String code)
	{
		// The first match wins in both directions, so each code and each type must appear only
		// once for a round trip to hold.
		for (String[] pair : DEVICE_TYPES)
		{
			// A null code matches nothing and falls to the default.
			if (pair[0].equals(code))
			{
				return pair[1];
			}
		}
		Log.d(TAG, "translateXmlDeviceType: unknown code " + code);
		return DeviceInterface.LIGHT_SWITCH;
	}

	/**
	 * An unknown type is written as a light switch, the code translateXmlDeviceType gives back for
	 * unknown codes.
	 */
	public static String toXmlType(String deviceType)
	{
		for (String[] pair : DEVICE_TYPES)
		{
			if (pair[1].equals(deviceType))
			{
				return pair[0];
			}
		}
		Log.d(TAG, "toXmlType: unknown type " + deviceType);
		// "L" is the code paired with LIGHT_SWITCH in the table.
		return "L";
	}

	/**
	 * Local check only: an email, a password and a six-part hub serial are set.
	 */
	public static boolean haveCredentials()
	{
		return Home.houseIsConfigured();
	}

	/**
	 * Synchronous. Returns the home's plist, or the service's answer starting "no" when it has
	 * none for these credentials; null when the service cannot be reached or gives no usable
	 * answer. The pin is the account password.
	 */
	public static String pullHome(String email, String pin)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Null values are sent as empty fields rather than left out.
		params.add(new BasicNameValuePair("email", notNull(email)));
		params.add(new BasicNameValuePair("password", notNull(pin)));
		String answer = post("pullHome", params);
		// Home reads the first two characters, so a shorter answer counts as no answer.
		if (answer != null && answer.length() < 2)
		{
			Log.d(TAG, "pullHome: short answer '" + answer + "'");
			answer = null;
		}
		return answer;
	}

	/**
	 * Uploads the home's plist for the current account, off the calling thread; the answer is
	 * only logged.
	 */
	public static void pushHome(String xml)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", notNull(Home.getEmail())));
		params.add(new BasicNameValuePair("password", notNull(Home.getPassword())));
		params.add(new BasicNameValuePair("mac", notNull(Home.getMac())));
		params.add(new BasicNameValuePair("xml", notNull(xml)));
		// Returns at once; the answer is only logged, and an unreachable service is reported
		// through Home.
		postInBackground("pushHome", params);
	}

	/**
	 * Asks the service to mail the registration code for this hub, off the calling thread.
	 */
	public static void sendCode(String email, String pin, String mac)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", notNull(email)));
		// The pin goes in the code field here, not in password as in pullHome.
		params.add(new BasicNameValuePair("code", notNull(pin)));
		params.add(new BasicNameValuePair("mac", notNull(mac)));
		postInBackground("sendCode", params);
	}

	/**
	 * Relays a hub command through the service. Synchronous: its caller is already off the UI
	 * thread.
	 */
	public static void sendCommandString(String cmd)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", notNull(Home.getEmail())));
		params.add(new BasicNameValuePair("mac", notNull(Home.getMac())));
		params.add(new BasicNameValuePair("cmd", notNull(cmd)));
		// post runs inside the log call; its answer, or null, is only logged.
		Log.d(TAG, "sendCommandString " + cmd + " answer: " + post("command", params));
	}

	/**
	 * Fetches today's sunrise and sunset ("HH:MM,HH:MM") off the calling thread and stores them in
	 * DawnDusk. A missing or malformed answer stores nothing, so the next request tries again.
	 */
	public static void getDawnDusk(float lat, float lon, int dst)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lat", String.valueOf(lat)));
		params.add(new BasicNameValuePair("lon", String.valueOf(lon)));
		params.add(new BasicNameValuePair("dst", String.valueOf(dst)));
		// A GET with a query string, e.g. lat 51.5, lon -0.12 and dst 1 give
		// "/dawnDusk?lat=51.5&lon=-0.12&dst=1".
		final String url = REMOTE_URL + "/dawnDusk?" + URLEncodedUtils.format(params, CHARSET);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String answer = execute(new HttpGet(url));
				if (answer == null)
				{
					return;
				}
				String[] times = answer.trim().split(",");
				// Accepts one or two hour digits, e.g. "6:05,19:42"; spaces around each time are
				// trimmed.
				if (times.length == 2
						&& times[0].trim().matches("\\d{1,2}:\\d{2}")
						&& times[1].trim().matches("\\d{1,2}:\\d{2}"))
				{
					DawnDusk.setDawn(times[0].trim());
					DawnDusk.setDusk(times[1].trim());
					// Called only after both times are stored.
					DawnDusk.gotDawnDusk();
				}
				else
				{
					Log.d(TAG, "getDawnDusk: unexpected answer " + answer);
				}
			}
		}).start();
	}

	/**
	 * Posts off the calling thread; the answer is only logged.
	 */
	private static void postInBackground(final String path, final List<NameValuePair> params)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, path + " answer: " + post(path, params));
			}
		}).start();
	}

	private static String post(String path, List<NameValuePair> params)
	{
		HttpPost request = new HttpPost(REMOTE_URL + "/" + path);
		try
		{
			// Only an unsupported charset raises here.
			request.setEntity(new UrlEncodedFormEntity(params, CHARSET));
		}
		catch (IOException e)
		{
			Log.d(TAG, "post " + path + ": " + e);
			return null;
		}
		return execute(request);
	}

	/**
	 * Returns the body of a 2xx answer, or null when the service cannot be reached (then the
	 * offline screen opens) or answers with another status.
	 */
	private static String execute(HttpUriRequest request)
	{
		// A new client for each request; finally shuts its connections down on every path.
		HttpClient client = new DefaultHttpClient();
		try
		{
			HttpResponse response = client.execute(request);
			int returnCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// An answer without a body reads as "", so a 2xx without a body returns "" rather than
			// null.
			String body = (entity == null) ? "" : EntityUtils.toString(entity, CHARSET);
			if (returnCode < 200 || returnCode > 299)
			{
				Log.d(TAG, request.getURI() + " status " + returnCode);
				return null;
			}
			return body;
		}
		catch (IOException e)
		{
			Log.d(TAG, request.getURI() + ": " + e);
			// Only I/O failures report a connection error; a non-2xx status just returns null.
			Home.connectionError(R.string.login_error5);
			return null;
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}

	private static String notNull(String s)
	{
		return (s == null) ? "" : s;
	}
}
