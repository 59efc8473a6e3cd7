/* Map SDK stand-in: maps render nothing here; the camera, markers and listeners are kept as plain state. */
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
