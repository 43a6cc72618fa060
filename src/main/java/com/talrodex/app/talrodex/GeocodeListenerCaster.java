/*
 * Static helper that casts an object to Geocoder.GeocodeListener, throwing ClassCastException on
 * mismatch.
 */
package com.talrodex.app.talrodex;

import android.location.Geocoder;

public abstract class GeocodeListenerCaster {
    public static Geocoder.GeocodeListener asGeocodeListener(Object listener) {
        return (Geocoder.GeocodeListener) listener;
    }
}
