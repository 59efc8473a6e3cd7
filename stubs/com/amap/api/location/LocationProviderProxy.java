/* Location SDK stand-in: positions come from the device's own LocationManager. */
package com.amap.api.location;

public class LocationProviderProxy {

	public static final String AMapNetwork = "lbs";
}
