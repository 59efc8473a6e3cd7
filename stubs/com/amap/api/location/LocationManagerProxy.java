/* Location SDK stand-in: positions come from the device's own LocationManager. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks Android's LocationManager for fixes (network provider for "lbs", else the one named) and
 * hands each on as an AMapLocation.
 */
public class LocationManagerProxy {

	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener bridge = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String p, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String p) {
			}

			@Override
			public void onProviderDisabled(String p) {
			}
		};
		listeners.put(listener, bridge);
		String name = LocationProviderProxy.AMapNetwork.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		try {
			manager.requestLocationUpdates(name, minTime, minDistance, bridge, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			listener.onLocationChanged((AMapLocation) null);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener bridge = listeners.remove(listener);
		if (bridge != null) {
			manager.removeUpdates(bridge);
		}
	}

	public void destory() {
		for (LocationListener bridge : listeners.values()) {
			manager.removeUpdates(bridge);
		}
		listeners.clear();
	}
}
