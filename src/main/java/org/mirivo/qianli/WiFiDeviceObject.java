/*
 * Holds one Wi-Fi scan entry (SSID, BSSID, frequency and signal level), set once in the
 * constructor and read through package-private getters.
 */
package org.mirivo.qianli;

public class WiFiDeviceObject {

	private String mSSID;

	private String mBSSID;

	private int mFrequency;

	private int mLevel;

	WiFiDeviceObject(String SSID, String BSSID, int frequency, int level) {
		mSSID = SSID;
		mBSSID = BSSID;
		mFrequency = frequency;
		mLevel = level;
	}

	String ssid()
	{
		return mSSID;
	}

	String bssid()
	{
		return mBSSID;
	}

	int frequency()
	{
		return mFrequency;
	}

	int level()
	{
		return mLevel;
	}
}
