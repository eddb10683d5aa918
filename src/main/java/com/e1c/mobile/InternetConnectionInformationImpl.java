/*
 * Reports facts about the currently active network through three query methods. Each one fetches
 * the active NetworkInfo from a ConnectivityManager that the connectivityManager field takes from
 * App.sActivity when an instance is created, so App.sActivity must be set before construction.
 * Every method returns its own fallback value for a missing or not connected network rather than
 * throwing.
 */
package com.e1c.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;

class InternetConnectionInformationImpl
{
	//----------------------------------------------------------------------
	
	@Keep
	public InternetConnectionInformationImpl() {}
	
	//----------------------------------------------------------------------
	// Получает тип подключения по значению константой в ConnectivityManager
	@Keep
	public int getInternetConnectionType()
	{
		// Yields the ConnectivityManager TYPE_* constant of the active network, for example
		// TYPE_WIFI, or -1 when there is no active network or it is not connected.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return -1;
		else
			return info.getType();
	}
	
	//----------------------------------------------------------------------
	// Определяет ожидаемую скорость интернет-соединения (внутренняя классификация по типу и подтипу подключения)
	@Keep
	public int getExpectedConnectionSpeed()
	{
		// Stays 0 for a missing or disconnected network and for connection types other than Wi-Fi
		// and mobile, because neither branch below sets it.
		int downloadSpeed = 0;
		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if ((info == null) || (!info.isConnected()))
			return downloadSpeed;
		
		int connectivityType = info.getType();
		int connectivitySubtype = info.getSubtype();
		
		if (connectivityType == ConnectivityManager.TYPE_WIFI) // WiFi
		{
			downloadSpeed = 2000;
		}
		else if (connectivityType == ConnectivityManager.TYPE_MOBILE) // Mobile network
		{
			switch (connectivitySubtype)
			{
			case TelephonyManager.NETWORK_TYPE_1xRTT: downloadSpeed = 75; break;
			case TelephonyManager.NETWORK_TYPE_CDMA: downloadSpeed = 40; break;
			case TelephonyManager.NETWORK_TYPE_EDGE: downloadSpeed = 75; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: downloadSpeed = 700; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: downloadSpeed = 1000; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B: downloadSpeed = 5000; break;
			case TelephonyManager.NETWORK_TYPE_GPRS: downloadSpeed = 100; break;
			case TelephonyManager.NETWORK_TYPE_IDEN: downloadSpeed = 25; break;
			
			case TelephonyManager.NETWORK_TYPE_HSDPA: downloadSpeed = 8000; break;
			case TelephonyManager.NETWORK_TYPE_HSPA: downloadSpeed = 12000; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: downloadSpeed = 1200; break;
			
			case TelephonyManager.NETWORK_TYPE_UMTS: downloadSpeed = 3700; break;
			
			case TelephonyManager.NETWORK_TYPE_UNKNOWN: downloadSpeed = 1000; break;
			
			// Subtypes not listed above start at 1000. The inner switch then refines HSPAP, EHRPD
			// and LTE, whose TelephonyManager constants exist from API 11, so on older systems
			// they keep 1000. Example: LTE on API 11 or later gives 15000.
			default:
				downloadSpeed = 1000;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// Эти подтипы учитываются только начиная с API 11
					switch (connectivitySubtype)
					{
					case TelephonyManager.NETWORK_TYPE_HSPAP: downloadSpeed = 15000; break;
					case TelephonyManager.NETWORK_TYPE_EHRPD: downloadSpeed = 1500; break;
					case TelephonyManager.NETWORK_TYPE_LTE: downloadSpeed = 15000; break;
					}
				}
			}
		}
		
		return downloadSpeed;
	}
	
	//----------------------------------------------------------------------
	// Определяет, включен ли роуминг в мобильной сети
	@Keep
	public int getRoamingUsage()
	{
		// Returns 2 when there is no connected network or the network is not mobile; only a mobile
		// network gives 0 while roaming and 1 otherwise.
		int roamingUsage = 2;
		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if ((info == null) || (!info.isConnected()))
			return roamingUsage;
		
		int connectivityType = info.getType();
		
		if (connectivityType == ConnectivityManager.TYPE_MOBILE) // Mobile network
		{
			roamingUsage = info.isRoaming() ? 0 : 1;
		}
		
		return roamingUsage;
	}
	
	//----------------------------------------------------------------------
	
	private ConnectivityManager connectivityManager = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
}
