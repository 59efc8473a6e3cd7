/* Map SDK stand-in: maps render nothing here; the camera, markers and listeners are kept as plain state. */
package com.amap.api.maps.model;

public class BitmapDescriptor {

	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
