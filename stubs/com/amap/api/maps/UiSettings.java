/* Map SDK stand-in: maps render nothing here; the camera, markers and listeners are kept as plain state. */
package com.amap.api.maps;

public class UiSettings {

	private boolean myLocationButtonEnabled;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
