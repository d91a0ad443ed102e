/*
 * Classifies the connection once, at construction, into one of four speed labels and saves that
 * label to Preferences; getSpeed later returns the same label without rechecking.
 */
package com.zalriria.android.initialization;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zalriria.android.preferences.Preferences;

public class NetworkDetector {
	
	public static final String HI_SPEED="hiSpeed";
	public static final String MED_SPEED="medSpeed";
	public static final String LOW_SPEED="lowSpeed";
	public static final String NONE="none";
	
	Context mContext=null;
	Preferences mPrefs=null;
	
	String netSpeed=null;
	
	
	public NetworkDetector(Context aContext)
	{
		mContext=aContext;
		mPrefs = new Preferences(aContext);
		
		WifiManager				lWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager		lTelephonyManager=(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The tests run in order and the first match wins: WiFi enabled with a non-zero IP address
		// gives HI_SPEED, a UMTS network with data connected gives MED_SPEED, any other connected
		// mobile data gives LOW_SPEED, and anything else gives NONE.
		if(lWifiManager.isWifiEnabled() &&
		   lWifiManager.getConnectionInfo()!=null && 
		   lWifiManager.getConnectionInfo().getIpAddress()!=0) {
			// WiFi with an assigned address counts as high speed
			netSpeed=HI_SPEED;
		}
		else if(lTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS &&
				lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
			netSpeed=MED_SPEED;
		} 
		else if (lTelephonyManager != null && lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
			netSpeed=LOW_SPEED;
		}
		else {
			netSpeed=NONE;
		}
		
		mPrefs.networkSpeed(netSpeed);
	}
	
	public String getSpeed()
	{
		return netSpeed;
	}

}
