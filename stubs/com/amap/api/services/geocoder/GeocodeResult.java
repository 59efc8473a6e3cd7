/* Geocoding stand-in: a reverse geocode answers with the coordinates it was given. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
