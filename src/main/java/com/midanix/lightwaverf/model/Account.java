package com.midanix.lightwaverf.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored login: the email, the password and the whole house JSON (the text of house.json)
 * that belongs to it. accounts.json is an array of toJSON objects.
 */
public class Account
{
	private final String TAG = "Account";
	private String email;
	private String password;
	private String settings;

	/**
	 * Reads one entry of accounts.json, as written by toJSON. The email is required; a missing
	 * password or settings reads as "".
	 */
	public Account(JSONObject o) throws JSONException
	{
		// getString throws JSONException for a missing email, so such an entry cannot be read.
		email = o.getString("email");
		password = o.optString("password", "");
		settings = o.optString("settings", "");
	}

	/**
	 * Values are kept as given; toJSON leaves out a null one, since JSONObject.put with null
	 * removes the key.
	 */
	public Account(String email, String password, String settings)
	{
		this.email = email;
		this.password = password;
		this.settings = settings;
	}

	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("email", email);
		o.put("password", password);
		o.put("settings", settings);
		return o;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getSettings()
	{
		return settings;
	}

	public void setSettings(String settings)
	{
		this.settings = settings;
	}

	/**
	 * The home's name, config.name in the stored settings; "" when it is absent or the settings
	 * cannot be read.
	 */
	public String getName()
	{
		String name = "";
		if (settings != null && settings.length() > 0)
		{
			try
			{
				JSONObject config = new JSONObject(settings).optJSONObject("config");
				// Checked first because optString turns a JSON null into the text "null".
				if (config != null && !config.isNull("name"))
				{
					name = config.optString("name", "");
				}
			}
			catch (JSONException e)
			{
				Log.d(TAG, "getName: settings unreadable for " + email);
			}
		}
		return name;
	}

	/**
	 * For the log lines; the password is left out.
	 */
	@Override
	public String toString()
	{
		// getName parses the settings on every call.
		return "Account " + email + " (" + getName() + ")";
	}
}
