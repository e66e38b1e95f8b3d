/*
 * Holds one scanned access point's name, BSSID, frequency and signal level; the values are set
 * only by the constructor and exposed through package-private getters.
 */
package org.mirivo.qianli.WiFi;

public class WiFiDeviceObject {
	private String mSSID;
	private String mBSSID;
	private int mFrequency;
	private int mLevel;
	
	WiFiDeviceObject(String SSID, String BSSID, int freq, int level)
	{
		mSSID = SSID;
		mBSSID = BSSID;
		mFrequency = freq;
		mLevel = level;
	}
	
	String ssid() { return mSSID; }
	String bssid() { return mBSSID; }
	int frequency() { return mFrequency; }
	int level() { return mLevel; }
}
