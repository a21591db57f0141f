// Stand-in for the phone's settings service: answers with the SIP numbers, domains and int
// settings it was given. The phone's part binds it for NewsManagerApp.ACTION_BIND_SERVICE_SETTINGS.
package com.fanvil.mtservice;

import java.util.HashMap;
import java.util.Map;

public class ASSettingsStandIn extends IASSettings.Stub {
	private final Map<Integer, String> mNumbers = new HashMap<Integer, String>();
	private final Map<Integer, String> mDomains = new HashMap<Integer, String>();
	private final Map<String, Integer> mInts = new HashMap<String, Integer>();

	public ASSettingsStandIn setLine(int line, String number, String domain) {
		mNumbers.put(line, number);
		mDomains.put(line, domain);
		return this;
	}

	public ASSettingsStandIn setInt(String key, int value) {
		mInts.put(key, value);
		return this;
	}

	public String getSipNumber(int line) {
		return mNumbers.get(line);
	}

	public String getSipDomain(int line) {
		return mDomains.get(line);
	}

	public int getInt(String key, int defaultValue) {
		Integer value = mInts.get(key);
		return value == null ? defaultValue : value;
	}
}
