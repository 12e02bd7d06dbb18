/*
 * Numeric helpers: a squared distance between coordinates, decimal rounding and a loop factorial.
 */
package com.mapbox.mapboxsdk.util;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MathUtils {

  public static double getDistance(LatLng latLng, LatLng center) {
    // No square root is taken, and latitudes are doubled first, so a gap of 1° in each gives 4 + 1
    // = 5.
    return Math.pow((center.getLatitude() * 2) - (latLng.getLatitude() * 2), 2) + Math.pow(center.getLongitude() - latLng.getLongitude(), 2);
  }

  public static double round(double value, int places) {
    if (places < 0) throw new IllegalArgumentException();

    long factor = (long) Math.pow(10, places);
    value = value * factor;
    // For 1.2345 at 2 places, 123.45 rounds to 123, giving 1.23.
    long tmp = Math.round(value);
    return (double) tmp / factor;
  }

  public static double factorial(double n) {
    double product = 1;
    // An n below 1 skips the loop and returns 1.
    for (int i = 1; i <= n; i++) {
      product*=i;
    }
    return product;
  }

}
